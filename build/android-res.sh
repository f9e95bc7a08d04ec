#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AAR dependencies,
# puts their classes on the class path, links the app's resources with Debian's aapt into R and
# a resource package, writes the libraries' R classes and Robolectric's test_config.properties.
# Usage: android-res.sh <project dir> <target dir> <app package>
set -euo pipefail
base=$1; target=$2; pkg=$3
aars=$target/aar-files; out=$target/aar; gen=$target/generated-sources/aapt
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
for f in "$aars"/*.aar; do
  name=$(basename "$f" .aar); dir=$out/$name
  unzip -q -o "$f" -d "$dir"
  # aapt v1 can't read some AGP-made values: rewrite the unpacked copy only.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
done

# aapt takes one assets folder: the app's assets merged with the libraries' (the app's win).
rm -rf "$target/assets"; mkdir -p "$target/assets"
for a in "$out"/*/assets "$base/src/main/assets"; do [ -d "$a" ] && cp -r "$a"/. "$target/assets"/; done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_dirs[@]}" -A "$target/assets" \
  -J "$gen" --output-text-symbols "$target" -F "$target/resources.ap_"

# One slim R per library package: the library's own symbols with the app's final values.
python3 - "$out" "$target/R.txt" "$gen" "$pkg" <<'PY'
import os, re, sys
out, app_txt, gen, app_pkg = sys.argv[1:]
values = {}
for line in open(app_txt):
    kind, typ, name, val = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, val)
done = {app_pkg}
for lib in sorted(os.listdir(out)):
    txt = os.path.join(out, lib, 'R.txt'); man = os.path.join(out, lib, 'AndroidManifest.xml')
    if not os.path.isfile(txt) or os.path.getsize(txt) == 0 or not os.path.isfile(man):
        continue
    p = re.search(r'package="([^"]+)"', open(man).read()).group(1)
    if p in done:
        continue
    done.add(p)
    types = {}
    for line in open(txt):
        parts = line.split(' ', 3)
        if len(parts) < 4 or (parts[1], parts[2]) not in values:
            continue
        kind, val = values[(parts[1], parts[2])]
        types.setdefault(parts[1], []).append(f'    public static final {kind} {parts[2]} = {val};')
    d = os.path.join(gen, *p.split('.')); os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w') as f:
        f.write(f'package {p};\n\npublic final class R {{\n')
        for t, lines in types.items():
            f.write(f'  public static final class {t} {{\n' + '\n'.join(lines) + '\n  }\n')
        f.write('}\n')
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
EOF
