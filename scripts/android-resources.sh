#!/usr/bin/env bash
# Unpacks the androidx/Play services AARs that Maven copied (classes into target/classes, test AARs
# into target/test-classes) and runs Debian's aapt to make R and target/aapt/resources.ap_.
set -euo pipefail
target="$1"
res_args=() packages=()
unpack() { # $1 = folder of copied AARs, $2 = classes folder
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in $(find "$1" -name '*.aar' | sort); do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ "$3" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
}
unpack "$target/aars/main" "$target/classes" main
unpack "$target/aars/test" "$target/test-classes" test
mkdir -p "$target/generated-sources/r" "$target/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/resources/assets -S src/main/res "${res_args[@]}" \
  -J "$target/generated-sources/r" --custom-package com.service.meetingschedule \
  --extra-packages "$extra" -F "$target/aapt/resources.ap_"
