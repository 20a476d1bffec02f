#!/bin/sh
# Called by the pom with the path of every AAR that Maven resolved. Puts their classes on the class
# path (target/classes), makes R for the app and each library with Debian's aapt, the resource apk,
# and the test config through which Robolectric finds the manifest and that apk.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""
packages=""
for aar in "$@"; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 rejects <id> elements and formats on android: attributes in library values.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's/<id /<item type="id" /g' -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
        res="$res -S $d/res"
    fi
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
