#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, generate-sources).
# 1. Unzips the AARs that dependency:copy-dependencies put in target/aar/{main,test}: classes.jar and
#    libs/*.jar go to target/classes (test AARs: target/test-classes).
# 2. Makes the AAR resources acceptable to Debian's aapt (API 29): aapt2's <id name=".."/> becomes
#    <item type="id" .../>, styleable android: attrs missing from framework-res are dropped.
# 3. One aapt call: R.java for the app and every library package with resources
#    (target/generated-sources/aapt) and the resources APK Robolectric reads (target/resources.ap_).
# 4. Writes com/android/tools/test_config.properties, which points Robolectric at manifest and APK.
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD T=$PWD/target PKG=com.talririx.vpn
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt

mkdir -p "$T/aapt" "$T/aar/x" "$GEN"
aapt dump resources "$FW" | sed -n 's#^ *spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$T/aapt/fw-attrs.txt"

RES=() EXTRA=() ALIASES=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  mkdir -p "$out/.aar-stamps"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar) d=$T/aar/x/$(basename "$aar" .aar)
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; unzip -qo "$aar" -d "$d"
      # pitfall 6: aapt v1 wants <item type="id"> instead of <id>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      # pitfall 7: drop styleable android: attrs unknown to framework-res (androidx.core's android:lStar)
      for f in $(find "$d/res" -path '*/values*/*.xml' 2>/dev/null); do
        awk -v fw="$T/aapt/fw-attrs.txt" -v dropped="$d/dropped-attrs.txt" '
          BEGIN { while ((getline a < fw) > 0) known[a] = 1 }
          /<declare-styleable / { match($0, /name="[^"]*"/); s = substr($0, RSTART + 6, RLENGTH - 7) }
          /<\/declare-styleable>/ { s = "" }
          s != "" && /<attr name="android:[A-Za-z0-9_]*"/ {
            match($0, /android:[A-Za-z0-9_]*/); a = substr($0, RSTART + 8, RLENGTH - 8)
            if (!(a in known)) { print s " " a >> dropped; next } }
          { print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
      done
      touch "$d"
    fi
    if [ ! -e "$out/.aar-stamps/$n" ] || [ "$aar" -nt "$out/.aar-stamps/$n" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -d "$out"
      done
      rm -f "$out/META-INF/MANIFEST.MF"   # unzip -x fails when absent (pitfall 5)
      touch "$out/.aar-stamps/$n"
    fi
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    [ -s "$d/R.txt" ] && EXTRA+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -s "$d/dropped-attrs.txt" ] && ALIASES+=($(cat "$d/dropped-attrs.txt"))
  done
done

# pitfall 8: aapt gets a manifest copy without android: attributes it does not know and without
# foregroundServiceType ("specialUse"); Robolectric reads the real manifest.
cp src/main/AndroidManifest.xml "$T/aapt/AndroidManifest.xml"
for a in $(grep -o 'android:[A-Za-z]*=' src/main/AndroidManifest.xml | sort -u | sed 's/android:\(.*\)=/\1/'); do
  if [ "$a" = foregroundServiceType ] || ! grep -qx "$a" "$T/aapt/fw-attrs.txt"; then
    sed -i "s#\s*android:$a=\"[^\"]*\"##g" "$T/aapt/AndroidManifest.xml"
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"

# pitfall 7, second half: library code reads R.styleable.<S>_android_<attr> (ColorStateListInflaterCompat
# reads ColorStateListItem_android_lStar): alias it to the index of the app attr <S>_<attr>.
set -- "${ALIASES[@]}"
while [ $# -ge 2 ]; do
  find "$GEN" -name R.java -exec sed -i "s#^\(\s*\)public static \(final \)\?int $1_$2\s*=\s*\([0-9]*\);#&\n\1public static \2int $1_android_$2=\3;#" {} +
  shift 2
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
