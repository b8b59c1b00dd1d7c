#!/bin/bash
# Unpacks the AARs that Maven resolved, puts their classes into the classes folder, and links the
# app's resources with theirs through aapt2 into R.java and resources.ap_ (read by Robolectric).
set -uo pipefail
BDIR=$1; AAPT2=$2; FRAMEWORK=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$BDIR/aars" "$BDIR/res-flat" "$BDIR/classes" "$BDIR/generated-sources/r"
LINK_R=(); PKGS=()
IFS=: read -ra AARS < "$BDIR/aars.txt" || true
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar); dir="$BDIR/aars/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    rm -rf "$dir"/res/*-v3[0-9]*  # qualifiers past the API 29 framework
    if [ -d "$dir/res" ]; then
      # API 31 attribute that the API 29 framework lacks
      grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/; s/android:lStar/lStar/g'
      "$AAPT2" compile --dir "$dir/res" -o "$BDIR/res-flat/$name.zip" || exit 1
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$BDIR/classes/.aar-$name" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$BDIR/classes" -x 'META-INF/*' 2>/dev/null
    done
    touch "$BDIR/classes/.aar-$name"
  fi
  [ -f "$BDIR/res-flat/$name.zip" ] && LINK_R=("-R" "$BDIR/res-flat/$name.zip" "${LINK_R[@]}")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && PKGS+=("$pkg")
done
# the app's own res last: it overrides the libraries'
rm -f "$BDIR/res-flat/app.zip"
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$BDIR/res-flat/app.zip" || exit 1
EXTRA=(); [ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
STABLE=(); [ -f "$BASE/build/stable-ids.txt" ] && STABLE=(--stable-ids "$BASE/build/stable-ids.txt")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$BDIR/generated-sources/r"; mkdir -p "$BDIR/generated-sources/r"
"$AAPT2" link -o "$BDIR/resources.ap_" -I "$FRAMEWORK" --manifest "$BASE/src/main/AndroidManifest.xml" \
  "${LINK_R[@]}" -R "$BDIR/res-flat/app.zip" --auto-add-overlay "${ASSETS[@]}" "${STABLE[@]}" \
  --java "$BDIR/generated-sources/r" "${EXTRA[@]}" --output-text-symbols "$BDIR/R.txt" || exit 1
