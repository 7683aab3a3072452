#!/usr/bin/env bash
# Run by the build once the AARs are in target/aar: puts their classes in target/classes, and has
# Debian's aapt make R.java and the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p $gen target/classes target/test-classes/com/android/tools
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir
    unzip -qo $aar -d $dir
    if [ -f $dir/classes.jar ]; then
        unzip -qo $dir/classes.jar -d target/classes
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
    # these clash with their androidx twins; their R classes still come from --extra-packages
    case $aar in
        */appcompat-v7-28.0.0.aar | */support-compat-28.0.0.aar | */coordinatorlayout-28.0.0.aar) continue ;;
    esac
    if [ -d $dir/res ]; then
        res+=(-S $dir/res)
    fi
done
aapt package -f -m -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
echo "android_resource_apk=$PWD/target/app.ap_" > target/test-classes/com/android/tools/test_config.properties
