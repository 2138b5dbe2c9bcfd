#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks each AAR that the build resolved (antrun lists them in
# target/deps.properties), puts its jars into target/classes, and has aapt build the resource apk
# that Robolectric reads and the R classes that Capacitor and the AARs use.
set -euo pipefail
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar && mkdir -p aar classes generated-sources/r
res=(-S $cap/res) packages=()
while IFS='=' read -r key file; do
  dir=aar/${key//[\\:]/_}
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) reads neither <id> tags nor the android:lStar attribute.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done < <(grep ':aar=' deps.properties)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -J generated-sources/r -F resources.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
