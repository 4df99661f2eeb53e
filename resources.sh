#!/usr/bin/env bash
# Run by the build in target/: puts the AARs' classes in target/classes and builds the resources
# (target/app.apk and the R classes of Capacitor and the AARs) with Debian's aapt.
set -e
capacitor=../node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf x r
mkdir -p x r classes
for aar in aar/*.aar; do
    unzip -qo "$aar" -d "x/$(basename "$aar" .aar)"
done
for jar in x/*/classes.jar; do
    unzip -qo "$jar" -d classes
done
# aapt1 rejects the <id name="..."/> tag that some AARs use.
find x -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
# The app's R.java is committed; R classes are generated for Capacitor and each AAR.
aapt package -f -m --auto-add-overlay -I $framework -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res -S $capacitor/res $(printf ' -S %s' x/*/res) -A $capacitor/assets \
    -J r -F app.apk --custom-package com.getcapacitor.android \
    --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' x/*/AndroidManifest.xml | paste -sd:)"
