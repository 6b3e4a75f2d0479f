#!/usr/bin/env bash
# Makes what the test JVM needs to reach the profile site's stand-in (stubs/) by its own name:
# a hosts file pointing the site's host at this machine, a self-signed key for that host, and a
# trust store holding its certificate. Skipped when they exist, as keytool refuses an existing alias.
# Usage: make-keystore.sh DIR PASSWORD
set -e
dir=$1
password=$2
host=ask.fm
mkdir -p "$dir"
printf '127.0.0.1 %s localhost\n' "$host" > "$dir/hosts"
[ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/keystore.p12" "$dir/site.cer"
keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$host" \
    -ext "SAN=dns:$host" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass "$password" -noprompt
keytool -exportcert -alias site -keystore "$dir/keystore.p12" -storepass "$password" -file "$dir/site.cer"
keytool -importcert -alias site -file "$dir/site.cer" -storetype PKCS12 -keystore "$dir/truststore.p12" \
    -storepass "$password" -noprompt
