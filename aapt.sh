#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class paths, makes R with aapt and tells Robolectric where
# the manifest and the resources are.
set -e
T=target; X=$T/aar-unpacked; J=$T/generated-sources/aapt; RES=''; PKGS=fr.evvizo.android.common
mkdir -p $X $J $T/classes $T/test-classes/com/android/tools
for f in $T/aar/*/*.aar; do
  scope=$(basename $(dirname $f)); d=$X/$(basename $f .aar)
  unzip -q -o $f -d $d
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $out -x 'META-INF/*'; done
  if [ $scope != test ] && [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES \
  --custom-package fr.evvizo.android.mobileconf --extra-packages $PKGS -J $J -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=fr.evvizo.android.mobileconf\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
