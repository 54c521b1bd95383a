#!/bin/bash
# Compiles the native core (src/main/cpp) into target/native/libmlplayer-jni.so.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/native
sources=$(ls src/main/cpp/*.cpp 2>/dev/null || true)
[ -n "$sources" ] || { echo "native.sh: no native sources yet"; exit 0; }
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -shared -fPIC -O1 -std=c++17 -I"$JDK/include" -I"$JDK/include/linux" $sources -o target/native/libmlplayer-jni.so -lpthread
echo "native.sh: built target/native/libmlplayer-jni.so"
