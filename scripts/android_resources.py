#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR that maven-dependency-plugin copied into target/aar: its classes.jar and
   libs/*.jar go into target/classes, its res/ into target/aar-res/<name>.
2. Mends the library resources that Debian's aapt v1 (API 29) rejects (see BUILD notes).
3. Runs one `aapt package` over the app's res, Capacitor's and its plugins' res, then every AAR's
   res, with the merged assets: R.java for the app and every library package, and the resource
   apk that Robolectric loads.
4. Compiles the R classes into target/classes and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
CLASSES = os.path.join(TARGET, "classes")
AAR_DIR = os.path.join(TARGET, "aar")
AAR_OUT = os.path.join(TARGET, "aar-res")
GEN = os.path.join(TARGET, "generated-r")
ASSETS = os.path.join(TARGET, "assets")
RES_APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
NODE = os.path.join(BASE, "node_modules")
CAPACITOR = os.path.join(NODE, "@capacitor", "android", "capacitor", "src", "main")
# Capacitor first: the fcm and analytics packages ship a plain bridge_layout_main.xml.
NPM_MODULES = [
    (CAPACITOR, "com.getcapacitor.android"),
    (os.path.join(NODE, "@capacitor", "push-notifications", "android", "src", "main"),
     "com.capacitorjs.plugins.pushnotifications"),
    (os.path.join(NODE, "@capacitor-community", "fcm", "android", "src", "main"),
     "com.getcapacitor.community.fcm.fcm"),
    (os.path.join(NODE, "@capacitor-community", "firebase-analytics", "android", "src", "main"),
     "com.getcapacitor.community.firebaseanalytics"),
]
# App packages whose classes use R without importing it.
APP_PACKAGES = ["education.layers.app", "digital.layers.Portal"]


def stamp_ok(stamp, inputs):
    if not os.path.exists(stamp):
        return False
    newest = max((os.path.getmtime(p) for p in inputs if os.path.exists(p)), default=0)
    return os.path.getmtime(stamp) >= newest


def unpack_aars():
    """Returns [(res_dir, package)] of the AARs, in the order Maven copied them (sorted)."""
    libs = []
    os.makedirs(CLASSES, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(AAR_DIR, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(AAR_OUT, name)
        if not os.path.isdir(out):
            tmp = out + ".tmp"
            shutil.rmtree(tmp, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(tmp)
            fix_resources(os.path.join(tmp, "res"))
            os.rename(tmp, out)
            for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if entry.endswith("/") or (entry.startswith("META-INF/")
                                                       and not entry.startswith("META-INF/services/")):
                                continue
                            z.extract(entry, CLASSES)
        package = None
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            package = m.group(1) if m else None
        rtxt = os.path.join(out, "R.txt")
        has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        res = os.path.join(out, "res")
        libs.append((res if os.path.isdir(res) and os.listdir(res) else None,
                     package if has_r else None))
    return libs


def fix_resources(res):
    """The least filtering that lets aapt v1 against API 29 read a library's res/."""
    if not os.path.isdir(res):
        return
    for d in glob.glob(os.path.join(res, "*-v3[0-9]*")):
        shutil.rmtree(d)
    macros = {}
    values_files = glob.glob(os.path.join(res, "values*", "*.xml"))
    for f in values_files:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2)
    for f in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = text
        if macros:
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
        if "/values" in f.replace(os.sep, "/"):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
        if "/layout" in f.replace(os.sep, "/"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def merge_assets():
    shutil.rmtree(ASSETS, ignore_errors=True)
    for src in [os.path.join(CAPACITOR, "assets"), os.path.join(BASE, "src", "main", "assets")]:
        if os.path.isdir(src):
            shutil.copytree(src, ASSETS, dirs_exist_ok=True)


def run_aapt(libs):
    res_dirs = [os.path.join(BASE, "src", "main", "res")]
    packages = list(APP_PACKAGES)
    for module, package in NPM_MODULES:
        res = os.path.join(module, "res")
        if os.path.isdir(res) and any(os.path.isdir(os.path.join(res, d)) for d in os.listdir(res)):
            res_dirs.append(res)
        packages.append(package)
    for res, package in libs:
        if res:
            res_dirs.append(res)
        if package and package not in packages:
            packages.append(package)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", MANIFEST, "-I", FRAMEWORK, "-A", ASSETS, "-J", GEN, "-F", RES_APK,
           "--extra-packages", ":".join(packages)]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    for rjava in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        text = open(rjava, encoding="utf-8").read()
        text = re.sub(r'/\*\*.*?\*/', "", text, flags=re.S)
        m = re.search(r'public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);', text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) +
                                "\n        public static int ColorStateListItem_android_lStar = " + m.group(2) + ";")
        open(rjava, "w", encoding="utf-8").write(text)


def compile_r():
    sources = glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", CLASSES] + sources,
                   check=True)


def write_test_config():
    out = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % RES_APK)
        f.write("android_custom_package=com.example.schoolapp\n")


def main():
    libs = unpack_aars()
    inputs = [MANIFEST, __file__] + glob.glob(os.path.join(AAR_DIR, "*.aar"))
    for root in [os.path.join(BASE, "src", "main", "res"), os.path.join(BASE, "src", "main", "assets")]:
        for dirpath, dirnames, filenames in os.walk(root):
            inputs.append(dirpath)
            inputs += [os.path.join(dirpath, f) for f in filenames]
    stamp = os.path.join(TARGET, "android-resources.stamp")
    if not (stamp_ok(stamp, inputs) and os.path.exists(os.path.join(CLASSES, "com", "example", "schoolapp", "R.class"))):
        merge_assets()
        run_aapt(libs)
        compile_r()
        open(stamp, "w").close()
    write_test_config()


if __name__ == "__main__":
    sys.exit(main())
