#!/usr/bin/env bash
# Stand-in data, made by the build into the folder $1 that example.Sites serves (stub.folder):
# - tls.p12, a key for scores.example and downloads.example, and trust.p12 that trusts it;
# - signer.p12, a test signing key, with its certificate signer.der for the host's installed app;
# - PRINELIX-1.0.1.apk, the update: the app's manifest at versionCode 2, packed by aapt ($2 is
#   the framework resources to link against) and signed by apksigner;
# - release.json, naming that APK with its computed size, SHA-256 and signer certificate SHA-256.
set -euo pipefail
out=$1
rm -rf "$out"; mkdir -p "$out"
key() {
  keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass android -alias "$1" \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$2" "${@:3}"
  keytool -exportcert -keystore "$out/$1.p12" -storepass android -alias "$1" -file "$out/$1.der"
}
key tls stand-in -ext SAN=dns:scores.example,dns:downloads.example
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass android \
  -alias tls -file "$out/tls.der"
key signer "PRINELIX test"
aapt package -f -M src/main/AndroidManifest.xml -I "$2" --version-code 2 --version-name 1.0.1 \
  --replace-version -F "$out/unsigned.apk"
apk=PRINELIX-1.0.1.apk
apksigner sign --v4-signing-enabled false --ks "$out/signer.p12" --ks-pass pass:android --out "$out/$apk" "$out/unsigned.apk"
sum() { sha256sum "$1" | cut -d' ' -f1; }
cat > "$out/release.json" <<JSON
{"package": "football.prinelix.app", "version": "1.0.1", "versionCode": 2, "file": "$apk",
 "bytes": $(stat -c %s "$out/$apk"), "sha256": "$(sum "$out/$apk")", "certificate": "$(sum "$out/signer.der")"}
JSON
