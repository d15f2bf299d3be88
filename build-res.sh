#!/bin/bash
# Puts the AARs' classes on the class path and makes R and the resource APK with Debian's aapt.
# Called by the pom (antrun, generate-sources): build-res.sh <build dir> <resource apk>
set -euo pipefail
cd "$(dirname "$0")"
out=$1 apk=$2
aars=$out/aars
mkdir -p "$aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() { # <aar> <classes dir>
    local dir=$aars/$(basename "$1" .aar)
    if [[ ! -d $dir ]]; then
        unzip -q -o "$1" -d "$dir"
        # aapt of Debian reads neither <id name=".."/> nor android:lStar
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

res=() pkgs=()
for aar in "$out"/aar-files/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=$aars/$(basename "$aar" .aar)
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$out"/aar-files/all/*.aar; do
    [[ -f $out/aar-files/main/$(basename "$aar") ]] || unpack "$aar" "$out/test-classes"
done
pkgs+=(com.chibde)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$out/generated-sources/r" -F "$apk"

# core 1.9+ reads ColorStateListItem_android_lStar, which the aapt above leaves out
find "$out/generated-sources/r" -name R.java -exec sed -i \
    's|^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' {} +
