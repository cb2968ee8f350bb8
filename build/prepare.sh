#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: unpack the AARs that copy-dependencies left in
# target/aars, link the resources with aapt into R.java and a resource APK for Robolectric, and build
# the xrecorder stand-in with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/aar

res=() pkgs=()
for scope in main test; do
    for aar in $t/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        [ $scope = test ] && [ -e $t/aars/main/$(basename "$aar") ] && continue
        d=$t/aar/$(basename "$aar" .aar)
        into=$t/classes; [ $scope = test ] && into=$t/test-classes
        if [ ! -e "$d/.unpacked" ]; then
            unzip -qo "$aar" -d "$d"
            for jar in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -e "$jar" ] && unzip -qo "$jar" -d $into -x 'META-INF/*'
            done
            touch "$d/.unpacked"
        fi
        [ $scope = main ] || continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $fw -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.apk

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.media.callrecorder.auto
PROPS

if [ -d stubs/xrecorder ]; then
    jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o $t/native/libxrecorder.so stubs/xrecorder/*.c
fi
