#!/usr/bin/env bash
# Stand-in for the program's server: a TLS server on PORT that sends each line back reversed
# (openssl s_server -rev), with a self-signed RSA certificate for 127.0.0.1 and the suites AES128-SHA
# and AES256-SHA. The certificate goes into the PKCS12 trust store TRUSTSTORE, for the clients.
# Usage: stubs/server.sh PORT TRUSTSTORE
set -e
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=server -addext subjectAltName=IP:127.0.0.1 -days 1 -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$2"
keytool -importcert -noprompt -alias server -file "$dir/cert.pem" -keystore "$2" -storepass changeit >/dev/null 2>&1
openssl s_server -rev -accept "$1" -cert "$dir/cert.pem" -key "$dir/key.pem" -cipher AES128-SHA:AES256-SHA
