#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every aar of the dependency tree to target/aars/.
#  1. unpack each aar; its classes.jar (+ libs/*.jar) go into target/classes, so javac and surefire see them
#  2. Debian's aapt (v1) compiles src/main/res + every aar's res/ into target/resources.ap_ (read by
#     Robolectric via test_config.properties) and writes R.java for com.common.android and, through
#     --extra-packages, for every aar package that ships an R.txt (same ids everywhere)
set -e
cd "$(dirname "$0")/target"
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (f=$(realpath "$1"); cd "$2" && jar xf "$f"); fi; }
rm -rf aar generated-sources/r && mkdir -p classes generated-sources/r
S=""; P=""
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  x "$a" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="..."/> shorthand
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    S="$S -S $d/res"
  fi
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# framework-res.apk is API 29, but core >= 1.7 declares <attr name="android:lStar"/> (API 31).
# A one-attribute "android" package gives aapt that attr with its real id (0x01010647, as in android-all 15).
mkdir -p lstar/res/values
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
# (aapt then warns "entry index(1607) is beyond type entryCount(1543)" for each use of it: filtered out)
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk \
  -J generated-sources/r -F resources.ap_ 2> aapt.log || { cat aapt.log >&2; exit 1; }
grep -v '^ResourceType W' aapt.log >&2 || true
