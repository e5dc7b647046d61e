#!/usr/bin/env bash
# Makes the backend stand-in's certificate and the trust store of the app's JVM, once per build folder.
set -euo pipefail
OUT="$1"
[[ -f "$OUT/trust.p12" ]] && exit 0
mkdir -p "$OUT"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=app.backend.example" \
  -ext "SAN=dns:app.backend.example,dns:localhost,ip:127.0.0.1" -keystore "$OUT/server.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias standin -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/standin.pem"
keytool -importcert -noprompt -alias standin -file "$OUT/standin.pem" -keystore "$OUT/trust.p12" \
  -storetype PKCS12 -storepass changeit
