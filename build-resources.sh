#!/usr/bin/env bash
# Run by Maven (generate-sources), after it has copied every AAR into target/aar/.
# Maven puts no AAR on a class path: their classes.jar (and libs/*.jar) are unpacked into target/classes.
# Debian's aapt then makes R (for the app and for each AAR's package) and the resource APK from
# src/main/res and every AAR's res; Robolectric reads that APK through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qqo "$file" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$out/classes" 2>/dev/null || true; fi
    done
    if [ -d "${aar}res" ]; then
        # aapt v1 rejects <id name="x"/> in values: write it as <item type="id" name="x"/>
        find "${aar}res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "${aar}res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dvid.phototracker
PROPS
