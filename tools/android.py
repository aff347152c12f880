#!/usr/bin/env python3
"""Puts the AARs' classes on the class paths and makes R and the resource package with aapt.

Run by Maven at generate-sources, after copy-dependencies has put the AARs in target/aars and
target/test-aars. Also writes the config Robolectric reads to find the resources and assets.
"""
import io, os, re, subprocess, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
main = os.path.join(root, "src", "main")


def unpack(folder, classes):
    """Unzips each AAR's classes into classes; returns its res folders and manifest packages."""
    res, packages = [], []
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if not name.endswith(".aar"):
            continue
        out = os.path.join(target, "unpacked", name[:-4])
        with zipfile.ZipFile(os.path.join(folder, name)) as aar:
            aar.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            zipfile.ZipFile(jar).extractall(classes)
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res.append(os.path.join(out, "res"))
            with open(os.path.join(out, "AndroidManifest.xml")) as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    return res, packages


res, packages = unpack(os.path.join(target, "aars"), os.path.join(target, "classes"))
unpack(os.path.join(target, "test-aars"), os.path.join(target, "test-classes"))

manifest = os.path.join(main, "AndroidManifest.xml")
assets = os.path.join(main, "assets")
apk = os.path.join(target, "resources.ap_")
os.makedirs(os.path.join(target, "generated-sources", "r"), exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", os.path.join(main, "res")]
for folder in res:
    command += ["-S", folder]
command += ["-A", assets, "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", os.path.join(target, "generated-sources", "r"), "-F", apk,
            "--extra-packages", ":".join(packages)]
subprocess.run(command, check=True)

config = os.path.join(target, "classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with io.open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
            "android_custom_package=com.garvevik.nebula\n" % (manifest, assets, apk))
