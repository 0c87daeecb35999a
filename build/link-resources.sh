#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, links the app's and the AARs' resources with aapt2 against
# the platform's framework-res.apk, keeping every id at the value R.java gives it, and tells
# Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/res $T/generated-sources/r
mkdir -p $T/aar-x $T/res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

overlays=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
    overlays+=(-R $T/res/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir src/main/res -o $T/res/app.zip

# One stable id per R.java field, so R.java stays the app's R: "com.lorlania.calls:TYPE/NAME = 0x7f...".
awk '/public static final class/ { type = $5 }
     /public static final int/ { gsub(/[;=]/, " "); name = $5; value = $6
       if (type == "style") gsub(/_/, ".", name)
       print "com.lorlania.calls:" type "/" name " = " value }' \
  src/main/java/com/lorlania/calls/R.java > $T/res/stable-ids.txt

# Debian's framework-res.apk predates the "microphone" service type; only Robolectric reads that
# attribute, from the source manifest, so aapt2 links a copy without it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/res/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $T/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest $T/res/AndroidManifest.xml --java $T/generated-sources/r \
  --extra-packages "$extra" --stable-ids $T/res/stable-ids.txt --auto-add-overlay \
  "${overlays[@]}" -R $T/res/app.zip
rm -f $T/generated-sources/r/com/lorlania/calls/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lorlania.calls
EOF
