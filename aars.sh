#!/usr/bin/env bash
# Maven puts no .aar on a classpath: unpack each AAR's classes next to ours, then run Debian's aapt
# over our res/ and every AAR's res/ to make R and target/resources.ap_ (Robolectric reads both).
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(-S src/main/res)
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  case "$(basename "$aar")" in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
pkgs=$(for m in $t/aar/*/AndroidManifest.xml; do
  [ -d "$(dirname "$m")/res" ] && [ -n "$(ls -A "$(dirname "$m")/res")" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs"
