#!/usr/bin/env bash
# Stand-in for the program's server: a TLS server on PORT that sends each line back reversed
# (openssl s_server -rev), with a self-signed RSA certificate and the suites AES128-SHA and AES256-SHA.
# Usage: stubs/server.sh PORT
set -e
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=localhost -days 1 -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
openssl s_server -rev -accept "$1" -cert "$dir/cert.pem" -key "$dir/key.pem" -cipher AES128-SHA:AES256-SHA
