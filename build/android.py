#!/usr/bin/env python3
"""Android build step that Maven runs in generate-sources (see pom.xml).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and
   libs/*.jar go into target/classes (androidx.test's monitor, a test library, into
   target/test-classes), their res/ is rewritten into a form Debian's aapt 1 reads.
2. Pins the ids of the two committed R classes (the app's and androidx.fragment's) with a
   generated public.xml, so the compiled resources carry exactly those numbers.
3. Runs aapt: target/resources.ap_ for Robolectric, and the R classes of the libraries' packages
   in target/generated-sources/r.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.gallenia.community"
T = "target"
COMMITTED_R = ["src/main/java/com/gallenia/community/R.java", "src/main/java/androidx/fragment/R.java"]
UNPINNED = {"attr", "anim", "styleable"}  # aapt 1 can't pin attr; anim and styleable aren't pinned


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unzip_into(data, dest):
    with zipfile.ZipFile(data) as z:
        for name in z.namelist():
            if not name.endswith("/") and not name.startswith("META-INF/"):
                z.extract(name, dest)


def too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) > 29


def rewrite_res(src, dest):
    """Copies one library's res/ into dest, rewritten for aapt 1."""
    files = {}
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        for name in sorted(os.listdir(os.path.join(src, folder))):
            files[os.path.join(folder, name)] = os.path.join(src, folder, name)
    macros, declared_ids, used_ids = {}, set(), set()
    texts = {}
    for rel, path in files.items():
        if not rel.endswith(".xml"):
            continue
        text = read(path)
        if rel.startswith("values"):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value.strip()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
            text = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", dedupe_attrs, text, flags=re.S)
            declared_ids.update(re.findall(r'<item (?:type="id" name="([^"]+)"|name="([^"]+)" type="id")', text))
        else:
            used_ids.update(re.findall(r'@\+?id/([A-Za-z0-9_]+)', text))
        texts[rel] = text
    declared = {a or b for a, b in declared_ids}
    for rel, path in files.items():
        if rel in texts:
            text = re.sub(r"@macro/([A-Za-z0-9_]+)", lambda m: macros[m.group(1)], texts[rel])
            write(os.path.join(dest, rel), text)
        else:
            os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
            shutil.copy(path, os.path.join(dest, rel))
    ids = "".join('<item type="id" name="%s"/>' % i for i in sorted(used_ids - declared))
    write(os.path.join(dest, "values", "ids_from_layouts.xml"), "<resources>%s</resources>\n" % ids)


def dedupe_attrs(m):
    seen = set()

    def once(attr):
        if attr.group(0) in seen:
            return ""
        seen.add(attr.group(0))
        return attr.group(0)
    return re.sub(r"<attr [^>]*/>", once, m.group(0))


def committed_ids():
    """(type, field, id) of every pinned field of the committed R classes."""
    out = []
    for path in COMMITTED_R:
        rtype = None
        for line in read(path).split("\n"):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                rtype = m.group(1)
                continue
            m = re.match(r"\s*public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
            if m and rtype not in UNPINNED:
                out.append((rtype, m.group(1), m.group(2)))
    return out


def style_names(res_dirs):
    names = {}
    for d in res_dirs:
        for path in glob.glob(os.path.join(d, "values*", "*.xml")):
            for name in re.findall(r'<style name="([^"]+)"', read(path)):
                names[name.replace(".", "_")] = name
    return names


def main():
    for d in ["aar", "aar-res", "res-app", "lstar", "generated-sources/r"]:
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    lib_res, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*.aar"))):
        stem = os.path.basename(aar)[:-4]
        out = os.path.join(T, "aar", stem)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(T, "test-classes" if stem.startswith("monitor-") else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                unzip_into(jar, classes)
        package = re.search(r'package="([^"]+)"', read(os.path.join(out, "AndroidManifest.xml"))).group(1)
        if package not in (APP_PACKAGE, "androidx.fragment") and package not in packages:
            packages.append(package)
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            rewrite_res(os.path.join(out, "res"), os.path.join(T, "aar-res", stem))
            lib_res.append(os.path.join(T, "aar-res", stem))

    app_res = os.path.join(T, "res-app")
    shutil.copytree("src/main/res", app_res)
    styles = style_names([app_res] + lib_res)
    pins, ids = [], set()
    for rtype, field, value in committed_ids():
        name = styles.get(field, field) if rtype == "style" else field
        pins.append('<public type="%s" name="%s" id="%s"/>' % (rtype, name, value))
        if rtype == "id":
            ids.add(field)
    items = ['<item type="id" name="%s"/>' % i for i in sorted(ids)]
    write(os.path.join(app_res, "values", "public.xml"),
          "<resources>\n%s\n</resources>\n" % "\n".join(sorted(set(pins)) + items))

    # core >= 1.7 names android:lStar (API 31), which the framework-res.apk of aapt lacks.
    lstar = os.path.join(T, "lstar")
    write(os.path.join(lstar, "AndroidManifest.xml"), '<manifest package="android"/>\n')
    write(os.path.join(lstar, "res", "values", "attrs.xml"),
          '<resources><attr name="lStar" format="float"/>'
          '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(lstar, "AndroidManifest.xml"),
                    "-S", os.path.join(lstar, "res"), "-F", os.path.join(lstar, "lstar.apk")], check=True)

    gen = os.path.join(T, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-I", os.path.join(lstar, "lstar.apk"), "-F", os.path.join(T, "resources.ap_"),
           "-J", gen, "--custom-package", "build.throwaway", "--extra-packages", ":".join(packages)]
    for d in [app_res] + lib_res:
        cmd += ["-S", d]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in result.stderr.split("\n") if "ResourceType W" not in l and "entry count inconsistent" not in l and l.strip()]
    if errors:
        print("\n".join(errors))
    if result.returncode:
        raise SystemExit("aapt failed")
    shutil.rmtree(os.path.join(gen, "build"))


if __name__ == "__main__":
    main()
