#!/usr/bin/env bash
# Runs inside Maven (generate-sources): AAR classes -> target/classes, merged resources ->
# aapt -> R.java for app + every library package, resource APK and Robolectric test config.
set -euo pipefail
BASE=$1; T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
PKG=com.tools.box; EXTRA_APP_PKGS=com.ralrobex.scanlibrary
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res"; exit 1; }
rm -rf $T/aar-x $T/res-merged $T/generated-sources/r $T/app-res.apk; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
# AARs: the .aar files Maven resolved (type aar; listed by dependency:build-classpath) get their
# classes unpacked into target/classes (Maven puts no AAR on a class path); jars on the class path
# that have an .aar beside them (installed by prepare-aar-jars.sh) only contribute resources.
RES_DIRS=""; PKGS=""; declare -A SEEN
for f in $(tr ':' '\n' < $T/test-classpath.txt | sort -t. -k1,1 -s | awk '/\.aar$/{print "0 " $0; next} {print "1 " $0}' | sort -s -k1,1 | cut -d' ' -f2); do
  case $f in *.aar) aar=$f; unpack=1;; *.jar) aar=${f%.jar}.aar; unpack=0; [ -f $aar ] || continue;; *) continue;; esac
  ga=$(dirname $(dirname $aar)); [ -n "${SEEN[$ga]:-}" ] && continue; SEEN[$ga]=1
  n=$(basename $aar .aar); d=$T/aar-x/$n
  unzip -qo $aar -d $d
  if [ $unpack = 1 ]; then for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || [ $? = 11 ]; }
  done; fi
  [ -d $d/res ] && RES_DIRS="$RES_DIRS $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
AARS=$(ls -d $T/aar-x/* | wc -l)
aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z-]*\/[A-Za-z0-9_.]*\): flags=0x4.*/\1/p' > $T/framework-public.txt
python3 $BASE/tools/merge_res.py $T/res-merged $T/framework-public.txt $BASE/src/main/res $RES_DIRS
PKGS=$(echo "$EXTRA_APP_PKGS$PKGS" | tr ':' '\n' | sort -u | grep -vx "$PKG" | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M $BASE/src/main/AndroidManifest.xml -S $T/res-merged -A $BASE/src/main/assets \
  -I $FW -J $T/generated-sources/r -F $T/app-res.apk --extra-packages "$PKGS" --output-text-symbols $T \
  --min-sdk-version 24 --target-sdk-version 29 2>&1 | grep -v "^W/ResourceType\|warning: string '.*' has no default translation" || true
[ -f $T/app-res.apk ] || { echo "aapt failed"; exit 1; }
# styleable index fields of framework attrs newer than API 29: fwcompat_X -> android_X
find $T/generated-sources/r -name R.java -exec sed -i 's/\(int [A-Za-z0-9_]*\)_fwcompat_/\1_android_/' {} +
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app-res.apk
android_custom_package=$PKG
P
echo "android-build: $AARS AARs, R for $(echo $PKGS | tr ':' '\n' | wc -l) extra packages"
