#!/usr/bin/env bash
# Build step (run by Maven in generate-test-resources) for the HTTPS stand-ins (stubs/WebStandIns.kt): a hosts
# file that maps the app's fixed hosts to loopback, and a self-signed certificate for them with a trust store,
# both passed to the test JVM by surefire's argLine.
set -euo pipefail
d="$(dirname "$0")/../target/tls"
mkdir -p "$d"
hosts="g.gnzs.pro api.groq.com ru.wikipedia.org api.duckduckgo.com"
echo "127.0.0.1 localhost $hosts" > "$d/hosts"
[ -f "$d/trust.p12" ] && exit 0
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
keytool -genkeypair -alias stand-ins -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-ins -ext "SAN=$san" \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stand-ins -keystore "$d/server.p12" -storepass changeit -file "$d/server.cer"
keytool -importcert -noprompt -alias stand-ins -file "$d/server.cer" -keystore "$d/trust.p12" -storetype PKCS12 -storepass changeit
