#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does for an app: takes the AARs that Maven copied
# into target/aar, puts their classes in target/classes, links every resource with Debian's aapt
# into target/app.apk, writes the R classes of Capacitor and the libraries (the app's own R.java
# is kept as it is) and tells Robolectric where the linked app lies.
set -euo pipefail
cd "$(dirname "$0")"
t=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/r $t/lstar
mkdir -p $t/aar-x $t/classes/com/android/tools $t/r $t/lstar/res/values
resources=()
packages=()
for aar in $t/aar/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt 1 knows ids only as <item type="id">.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
# Debian's framework-res is API 29; androidx.core 1.7+ uses android:lStar (API 31), declared here
# at its real id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
cat > $t/lstar/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S $capacitor/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk -A $capacitor/assets \
  -J $t/r --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F $t/app.apk 2>&1 | { grep -v 'entryCount' || true; }
cat > $t/classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=com.teltetec.taaweel
PROPERTIES
