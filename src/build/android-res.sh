#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (also those
# of Robolectric's androidx.test AARs, which the tests need on their classpath), and aapt
# packs their res/ with the app's own into target/resources.ap_, writing the R classes the
# libraries read at run time (the app's own R.java is kept as it is). Robolectric finds the app
# through the test_config.properties written last.
set -e
cd "$(dirname "$0")/../.."
top=$PWD
t=$top/target
res="-S $top/src/main/res"
mkdir -p "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
for aar in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    [ ! -f "$d/classes.jar" ] || (cd "$t/classes" && jar xf "$d/classes.jar")
    [ ! -d "$d/res" ] || res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" $res \
    -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" -J "$t/generated-sources/aapt" \
    --custom-package androidx.core --extra-packages androidx.swiperefreshlayout
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.example.kinogotv
PROPS
