#!/usr/bin/env bash
# Copies the sources that the build compiles (src/main/java and stubs/, less build-excluded.txt) to $src,
# unpacks the AAR dependencies (classes into target/classes, resources beside them) and runs aapt.
set -e
aar=$1 gen=$2 out=$3 ap=$4 src=$5
rm -rf "$src"; mkdir -p "$gen" "$out" "$src"
cp -r src/main/java/. stubs/. "$src"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build-excluded.txt | while read -r f; do if [ -n "$f" ]; then rm -f "$src/$f"; fi; done
S="-S src/main/res"; X=""; A=""; if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
for a in "$aar"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml || true)
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ]; then
    [ -d "$d/res/values" ] && sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' "$d"/res/values/*.xml
    S="$S -S $d/res"; X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${X#:}" -M src/main/AndroidManifest.xml $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$ap"
