#!/usr/bin/env bash
# Part of the feed stand-in (FeedStandIn.kt), run by Maven before the tests start: the stand-in's
# self-signed certificate for belnolix-api.example, and the trust store that the tests' JVM is given.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -s feed-trust.p12 ] && exit 0
rm -f feed-standin.p12 feed.crt
keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 -dname CN=belnolix-api.example \
    -ext SAN=dns:belnolix-api.example -storetype PKCS12 -keystore feed-standin.p12 -storepass standin
keytool -exportcert -alias feed -keystore feed-standin.p12 -storepass standin -file feed.crt
keytool -importcert -noprompt -alias feed -file feed.crt -storetype PKCS12 -keystore feed-trust.p12 -storepass standin
