#!/usr/bin/env bash
# Stand-in: builds, in target/release, what the update server stand-in serves: release 1.8 of the
# app as a real APK signed (v2/v3) with the stub key, and the latest.json that announces it.
set -e
mkdir -p release
aapt package -f -I /usr/share/android-framework-res/framework-res.apk \
    -M ../stubs/release/AndroidManifest.xml -F release/unsigned.apk
# A v4 .idsig file beside the APK would make Android's verifier fail.
apksigner sign --ks ../stubs/stub.p12 --ks-pass pass:android --v4-signing-enabled false \
    --in release/unsigned.apk --out release/app-1.8.apk
rm release/unsigned.apk
printf '{"schemaVersion": 1, "appId": "com.altabex.assessment.standalone", "channel": "stable",
 "versionCode": 9, "versionName": "1.8", "apkFile": "app-1.8.apk", "sha256": "%s", "size": %s}\n' \
    "$(sha256sum release/app-1.8.apk | cut -c1-64)" "$(stat -c %s release/app-1.8.apk)" > release/latest.json
