#!/usr/bin/env python3
"""Packages the app's and the AARs' resources with Debian's aapt and writes every R class.

aapt v1 against framework-res (API 29) needs two fixes on copies of the AAR res: <id name=".."/>
in values becomes <item type="id">, and the android:lStar attribute (API 31) is dropped; its
styleable field is written back into R afterwards. Also writes the merged manifest and
test_config.properties that Robolectric reads.
"""
import glob, os, re, shutil, subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
AARS, RES, GEN = os.path.join(T, "aars"), os.path.join(T, "aar-res"), os.path.join(T, "generated-sources", "r")

shutil.rmtree(RES, ignore_errors=True)
shutil.rmtree(GEN, ignore_errors=True)
os.makedirs(GEN)
packages, res_dirs, manifests = [], [], []
for aar in sorted(os.listdir(AARS)):
    manifest = os.path.join(AARS, aar, "AndroidManifest.xml")
    if not os.path.exists(manifest):
        continue
    manifests.append(manifest)
    packages.append(re.search(r'package="([^"]+)"', open(manifest).read()).group(1))
    src = os.path.join(AARS, aar, "res")
    if os.path.isdir(src) and os.listdir(src):
        dest = os.path.join(RES, aar)
        shutil.copytree(src, dest)
        for f in glob.glob(os.path.join(dest, "**", "*.xml"), recursive=True):
            text = open(f, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            fixed = re.sub(r'\s*android:lStar="[^"]*"', "", fixed)
            if fixed != text:
                open(f, "w", encoding="utf-8").write(fixed)
        res_dirs.append(dest)

cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-m", "-J", GEN,
       "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-S", os.path.join(ROOT, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk",
        "--extra-packages", ":".join(sorted(set(packages))), "-F", os.path.join(T, "resources.ap_")]
subprocess.run(cmd, check=True)

# core's ColorStateListItem styleable names android:lStar; give it the index of the app attr lStar.
for r in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
    text = open(r, encoding="utf-8").read()
    m = re.search(r"public static final int ColorStateListItem_lStar=(\d+);", text)
    if m and "ColorStateListItem_android_lStar" not in text:
        text = text.replace(m.group(0), m.group(0) + f"\n        public static final int ColorStateListItem_android_lStar={m.group(1)};")
        open(r, "w", encoding="utf-8").write(text)

# Merged manifest: the app's, plus the AARs' providers and activities (startup, test activities).
app = open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
extra = ""
for manifest in manifests:
    text = open(manifest, encoding="utf-8").read()
    pkg = re.search(r'package="([^"]+)"', text).group(1)
    for block in (m.group(0) for m in re.finditer(r"<(activity|provider)\b[^>]*?(?:/>|[^/]>.*?</\1>)", text, re.S)):
        extra += re.sub(r'android:name="\.', f'android:name="{pkg}.', block).replace("${applicationId}", "com.alredex.fuckets100") + "\n"
merged = os.path.join(T, "AndroidManifest.xml")
open(merged, "w", encoding="utf-8").write(app.replace("</application>", extra + "</application>"))
os.makedirs(os.path.join(T, "test-classes", "com", "android", "tools"), exist_ok=True)
with open(os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={merged}\nandroid_resource_apk={os.path.join(T, 'resources.ap_')}\n"
            "android_custom_package=com.alredex.fuckets100\n")
