#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and links the app's and the AARs'
# resources with Debian's aapt into R classes and a resources file for Robolectric.
set -euo pipefail
framework="$1"
target=target
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res=() packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    out="$target/test-classes"
    [ -f "$target/aar/main/$name.aar" ] && out="$target/classes"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ] && [ "$out" = "$target/classes" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.alvetor.motul
PROPS
