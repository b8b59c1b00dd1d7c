#!/bin/bash
# Puts the classes of the AARs that only the tests use (e.g. androidx.test:monitor for Robolectric)
# into the test classes folder.
BDIR=$1
mkdir -p "$BDIR/test-classes"
IFS=: read -ra ALL < "$BDIR/aars-test.txt" || true
for aar in "${ALL[@]}"; do
  [ -n "$aar" ] || continue
  grep -q "$aar" "$BDIR/aars.txt" && continue
  name=$(basename "$aar" .aar)
  [ -f "$BDIR/test-classes/.aar-$name" ] && continue
  tmp=$(mktemp -d); unzip -q -o "$aar" classes.jar -d "$tmp" 2>/dev/null
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$BDIR/test-classes" -x 'META-INF/*' 2>/dev/null
  rm -rf "$tmp"; touch "$BDIR/test-classes/.aar-$name"
done
exit 0
