#!/usr/bin/env bash
# Build step run by Maven (generate-sources): explodes the AARs that maven-dependency-plugin copied
# to TARGET/aars, unzips their classes onto the class paths (androidx test AARs onto the test one)
# and makes R and TARGET/app.ap_ with Debian's aapt from our resources and the libraries'.
set -euo pipefail
target=$1
generated=$2
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$generated"
while read -r aar; do
    dir=$target/aar/${aar#"$target/aars/"}
    dir=${dir%.aar}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $aar in
        "$target/aars/androidx/"*) classes=$target/test-classes ;;
        *) classes=$target/classes
            if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")") ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
done < <(find "$target/aars" -name '*.aar' | sort)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$generated" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
