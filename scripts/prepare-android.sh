#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so each AAR's classes are
# unpacked into target/classes; then Debian's aapt compiles src/main/res into the resource apk that
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties). values/public.xml
# keeps R.java's ids; aapt's R for androidx.work and androidx.startup, which WorkManager reads, is
# compiled, and the one it writes for the app is dropped: R.java stays the app's R class.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/aapt" "$out/resources.ap_"
mkdir -p "$out/aar-unpacked" "$out/classes" "$out/generated-sources/aapt"
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes" ; fi
done
# aapt (API 29) refuses android:dataExtractionRules.
grep -v 'android:dataExtractionRules' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$out/aar-unpacked/work-runtime/res" -S "$out/aar-unpacked/startup-runtime/res" \
    --extra-packages androidx.work:androidx.startup \
    -J "$out/generated-sources/aapt" -F "$out/resources.ap_"
rm -rf "$out/generated-sources/aapt/org"
# aapt exits 0 when it can't write -F.
test -s "$out/resources.ap_"
