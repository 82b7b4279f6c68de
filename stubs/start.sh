#!/bin/sh
# Starts the web stand-in (WebStandIn.java) on 127.0.0.1:${1:-443} in the foreground. On first use it
# makes, in target/stubs/, a keystore with a self-signed certificate for the stand-in's host names and
# a truststore (the JDK's CA certificates plus that one) for -Djavax.net.ssl.trustStore; password changeit.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/stubs"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
if [ ! -f "$out/truststore.p12" ]; then
    mkdir -p "$out"
    rm -f "$out/standin.p12" "$out/standin.crt" "$out/truststore.tmp"
    keytool -genkeypair -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=open.spotify.com, O=Budik web stand-in" \
        -ext "SAN=dns:open.spotify.com,dns:www.youtube.com,dns:m.youtube.com"
    keytool -exportcert -keystore "$out/standin.p12" -storepass changeit -alias standin -rfc -file "$out/standin.crt"
    keytool -importkeystore -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$out/truststore.tmp" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
    keytool -importcert -keystore "$out/truststore.tmp" -storepass changeit -alias budik-standin \
        -file "$out/standin.crt" -noprompt
    mv "$out/truststore.tmp" "$out/truststore.p12"
fi
cd "$root"
exec java stubs/WebStandIn.java "${1:-443}" stubs/catalogue.tsv "$out/standin.p12" changeit
