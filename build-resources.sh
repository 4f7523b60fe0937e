#!/bin/bash
# Unpacks the AAR dependencies onto the class path and packs the resources and assets with
# Debian's aapt; run by Maven in generate-sources, after target/dependency is filled.
set -e
t=$PWD/target; rm -rf $t/aar-x $t/gen; mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
for aar in $t/dependency/*/*.aar; do
  d=$t/aar-x/$(basename $aar .aar); mkdir -p $d; unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes -x 'META-INF/*'; done
  [ -d $d/res ] || continue
  # aapt v1 knows neither <id name/> in values files nor the API 31 attribute android:lStar.
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/android:lStar/android_lStar/g' -e 's/"android_lStar"\/>/"android_lStar" format="float"\/>/' {} +
  res+=" -S $d/res"; pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/gen --custom-package androidx.appcompat --extra-packages ${pkgs#:}
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/resources.ap_ \
  $PWD/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
