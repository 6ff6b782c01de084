#!/bin/bash
# Builds the native engine stand-in (stubs/native) into $1: libandroidbridge from
# androidbridge.c, and empty libstrongswan, libhydra, libcharon and libipsec, which
# CharonVpnService loads first.
set -e
out=$1
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
dir=$(dirname "$0")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libandroidbridge.so" "$dir/androidbridge.c"
for lib in strongswan hydra charon ipsec; do
    echo "" | gcc -shared -fPIC -x c -o "$out/lib$lib.so" -
done
