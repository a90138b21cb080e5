#!/bin/sh
# Android's part of the build, which Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, and links src/main/res with their res/ through
# Debian's aapt into R.java (target/generated-sources/r) and target/resources.apk, which Robolectric
# reads through com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res="-S src/main/res"
packages=""
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ]; then
    # aapt 10 rejects <id name="..."/> in values.xml
    for values in "$dir"/res/values/*.xml; do
      [ -f "$values" ] && sed -i 's#<id name=#<item type="id" name=#g' "$values"
    done
    res="$res -S $dir/res"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R is src/main/java/androidx/cardview/R.java
  if [ "$package" != androidx.cardview ]; then
    packages="$packages:$package"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/resources.apk --extra-packages "${packages#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.draratia.artasheskalantarianplays
PROPERTIES
