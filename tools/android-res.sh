#!/usr/bin/env bash
# Runs in generate-sources (from maven-antrun-plugin). Inputs: the .aar files copied by
# maven-dependency-plugin copy-dependencies into target/aar/main (compile) and target/aar/all (all).
# Outputs: AAR classes in target/classes (main) and target/test-classes (test-only),
# R.java for the app and every library package in target/generated-sources/aapt,
# target/resources.ap_ (binary resources for Robolectric) and test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # API 29, from Debian's android-framework-res
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 1. unzip each AAR; its classes.jar onto the class path (main AARs: target/classes,
#    test-only AARs: target/test-classes)
mkdir -p $T/classes $T/test-classes
rm -rf $T/aar/x
for f in $T/aar/all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/x/$n
  mkdir -p "$d" && unzip -qo "$f" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
  if [ -f "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # exit 11 = nothing but META-INF in the jar (e.g. empty -ktx AARs)
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$dest" -x "META-INF/MANIFEST.MF" "META-INF/*.version" "META-INF/versions/*" || [ $? -eq 11 ]; fi
  done
done

# 2. library resources: copy, dropping android: attributes that API-29 aapt does not know
mkdir -p $T/aapt
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > $T/aapt/fw-attrs.txt
rm -rf $T/aapt/res; mkdir -p $T/aapt/res
RES_ARGS=(); PKGS=()
for d in $T/aar/x/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aapt/res/$n"
    RES_ARGS+=(-S "$T/aapt/res/$n")
  fi
done
python3 tools/fix-res.py $T/aapt/fw-attrs.txt $T/aapt/res

# 3. one aapt run: app res first (wins), libraries as overlays; R for every package
rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'com.ralvibex.vpn' | paste -sd: -)
# API-29 aapt rejects foregroundServiceType="specialUse" (API 34): it gets a copy without it;
# Robolectric reads the original manifest (test_config.properties below).
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay \
  -M $T/aapt/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FW" -J $T/generated-sources/aapt -F $T/resources.ap_ \
  --extra-packages "$EXTRA"

# 4. tell Robolectric where the manifest and binary resources are
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvibex.vpn
EOT
echo "android-res: ${#RES_ARGS[@]} res args, $(echo "$EXTRA" | tr ':' '\n' | wc -l) extra packages"
