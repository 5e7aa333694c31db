#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/main (compile+runtime) and target/aar/test (test). It
#  1. unzips each AAR and puts its classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#  2. patches the AARs' resources for Debian's aapt 1 (AGP's aapt2 accepts things aapt 1 does not),
#  3. runs aapt: target/aapt/resources.ap_ (read by Robolectric) and the library R classes
#     (target/generated-sources/aapt); the app's own generated R.java is dropped - the hand-written one stays,
#  4. checks every id of the hand-written R.java against the id aapt gave that resource.
set -euo pipefail
cd "$(dirname "$0")/../.."
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] ||
  { echo "android-res.sh: first run: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
T=target
X=$T/aar/x GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN" "$T/aapt"
# another AAR set than last time: drop the old library classes (compilers run after this anyway)
ls "$T/aar/main" "$T/aar/test" > "$T/aar/.now" 2>/dev/null || true
cmp -s "$T/aar/.now" "$T/aar/.last" || rm -rf "$T/classes" "$T/test-classes"
mv "$T/aar/.now" "$T/aar/.last"
mkdir -p "$X" "$GEN" "$T/aapt" "$T/classes" "$T/test-classes"

unpack() { # $1 = folder of .aar files, $2 = where their classes go
  local f d j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$X/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    [ "$2" = "$T/classes" ] && [ -d "$d/res" ] && echo "$d" >> "$X/.with-res"
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"   # target/classes must not turn into a named module
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes
touch "$X/.with-res"

# aapt 1 fixes: API 30+ resource folders (they name framework resources that API 29 lacks), <id> shorthand,
# framework attrs re-declared with a format inside declare-styleable, percent dimens, forward @id/ references
find "$X" -path '*/res/*' -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -prune -exec rm -rf {} +
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find "$X" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +

ARGS=() PKGS=()
while read -r d; do
  ARGS+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < "$X/.with-res"
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f --auto-add-overlay -M "$MANIFEST" -S src/main/res "${ARGS[@]}" -I "$FW" \
  -m -J "$GEN" --extra-packages "$EXTRA" -F "$T/aapt/resources.ap_"

# keep the hand-written R: compare its ids with aapt's, then drop aapt's
APP_DIR=$GEN/${APP_PKG//.//}
fields() { # "type.name=value" for each field of an R.java
  awk 'function num(s,  i, n) { if (s !~ /^0x/) return s; n = 0; s = tolower(substr(s, 3))
                               for (i = 1; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1
                               return sprintf("%.0f", n) }
       /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         s = $0; sub(/.*static (final )?int /, "", s); sub(/ *;.*/, "", s); split(s, kv, / *= */); print t "." kv[1] "=" num(kv[2]) }' "$1" | sort
}
HAND=src/main/java/${APP_PKG//.//}/R.java
# only resources that exist are compared: R.java names some that no job uses
BAD=$(LC_ALL=C join -t= <(fields "$HAND" | LC_ALL=C sort -t= -k1,1) <(fields "$APP_DIR/R.java" | LC_ALL=C sort -t= -k1,1) | awk -F= '$2 != $3')
rm -rf "$APP_DIR"
if [ -n "$BAD" ]; then
  echo "android-res.sh: these ids of $HAND differ from the compiled resources (fix res/values/public.xml):" >&2
  echo "$BAD" >&2
  exit 1
fi
echo "android-res.sh: ${#PKGS[@]} libraries with resources, hand-written ids checked"
