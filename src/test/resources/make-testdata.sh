#!/usr/bin/env bash
# Made the test data in this folder once (see README.md); needs openssl, zip and apksigner.
set -euo pipefail
out=$(cd "$(dirname "$0")" && pwd); tmp=$(mktemp -d); cd "$tmp"
cert() { # name subject extensions [issuer]
  openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "/CN=$2" -out "$1.csr"
  printf '%s\n' "$3" > "$1.ext"
  if [ -n "${4:-}" ]; then sign=(-CA "$4.pem" -CAkey "$4.key" -CAcreateserial); else sign=(-signkey "$1.key"); fi
  openssl x509 -req -in "$1.csr" "${sign[@]}" -days 36500 -extfile "$1.ext" -out "$1.pem"
  openssl pkcs8 -topk8 -nocrypt -in "$1.key" -outform DER -out "$1.pk8"
  openssl x509 -in "$1.pem" -outform DER -out "$1.der"
}
cert ca "PkgSig Test CA" $'basicConstraints=critical,CA:TRUE\nkeyUsage=critical,keyCertSign'
cert other-ca "PkgSig Other CA" $'basicConstraints=critical,CA:TRUE\nkeyUsage=critical,keyCertSign'
cert a "PkgSig Signer A" 'keyUsage=critical,digitalSignature' ca
cert b "PkgSig Signer B" 'keyUsage=critical,nonRepudiation' ca
echo "Hello, package signature." > hello.txt
mkdir assets && echo "An entry whose manifest Name line goes on." > assets/an-entry-with-a-name-long-enough-to-continue-its-manifest-line.txt
zip -0 -X -r unsigned.apk hello.txt assets
common=(--min-sdk-version 24 --v1-signing-enabled true --v3-signing-enabled false --v4-signing-enabled false)
apksigner sign "${common[@]}" --key a.pk8 --cert a.der --out "$out/v1v2.apk" unsigned.apk
apksigner sign "${common[@]}" --v2-signing-enabled false --key a.pk8 --cert a.der --out "$out/v1.apk" unsigned.apk
apksigner sign "${common[@]}" --key b.pk8 --cert b.der --out "$out/nonrep.apk" unsigned.apk
cp ca.der other-ca.der "$out/"
rm -rf "$tmp"
