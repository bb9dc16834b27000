#!/usr/bin/env bash
# Unzips the AARs Maven copied, puts their classes into target/classes (test AARs: target/test-classes),
# runs aapt once: target/resources.ap_ + R.java for the manifest package, $1 (colon list) and every AAR with an R.txt.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk; EXTRA_PACKAGES="${1:-}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/aapt"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
unpack() {  # $1 = folder of .aar files, $2 = classes folder; META-INF/services files are concatenated
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
      rm -rf "$d/svc"; unzip -qo "$j" 'META-INF/services/*' -d "$d/svc" 2>/dev/null || [ $? -eq 11 ]
      for s in "$d"/svc/META-INF/services/*; do
        [ -f "$s" ] || continue
        mkdir -p "$2/META-INF/services"; cat "$s" >> "$2/META-INF/services/$(basename "$s")"; echo >> "$2/META-INF/services/$(basename "$s")"
      done
    done
  done
}
rm -rf "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"
unpack "$T/aar-files" "$T/classes"; unpack "$T/aar-test-files" "$T/test-classes"
for f in "$T"/aar/*/res/values*/*.xml; do   # AAR values are written for aapt2: make them aapt-v1 clean
  [ -f "$f" ] || continue
  sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$f"
done
S=(); P=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p')")
done
[ -n "$EXTRA_PACKAGES" ] && P+=("$EXTRA_PACKAGES")
M=(); [ -d src/main/res ] && M=(-S src/main/res)        # app res first: it overrides the libraries'
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)   # assets must be inside the apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${M[@]}" "${S[@]}" "${A[@]}" \
  -I "$FW" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
