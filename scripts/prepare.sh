#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, makes R and the
# resource package with Debian's aapt, and builds the native stand-ins for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Each AAR: its classes.jar into target/classes, its res/ and package for aapt.
rm -rf $T/aar-x && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "../../../$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && unzip -qo "../aar-x/$name/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

# 2. R.java for the app and each library package, and the resource package Robolectric reads.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -A src/main/assets -I "$FRAMEWORK" \
    -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syvono.app.huawei2
EOF

# 3. Native libraries on java.library.path: the stand-ins, and OpenCV under the name the code loads.
mkdir -p $T/natives
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for lib in laya seenz-interface; do
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
        -o $T/natives/lib$lib.so stubs/native/$lib.c
done
case "$(uname -m)" in
    x86_64) cvarch=x86_64 ;;
    aarch64|arm64) cvarch=ARMv8 ;;
    *) cvarch=$(uname -m) ;;
esac
cvjar=$(ls $T/opencv/opencv-*.jar | head -1)
cvso=$(unzip -Z1 "$cvjar" | grep "nu/pattern/opencv/linux/$cvarch/.*\.so$" | head -1)
unzip -p "$cvjar" "$cvso" > $T/natives/libopencv_java3.so
