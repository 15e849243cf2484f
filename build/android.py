#!/usr/bin/env python3
"""Brings the AAR dependencies into the Maven build and runs Debian's aapt over the merged resources.

Called by exec-maven-plugin in generate-sources: android.py TARGET MAIN_AARS TEST_AARS
(the AAR lists as maven-dependency-plugin's build-classpath writes them).
- each AAR's classes.jar and libs/*.jar go into target/classes (target/test-classes for test-only AARs);
- the app's res/ and each AAR's res/ are merged by aapt into target/app.ap_, with the assets;
- R is generated for the app and for each library package that has resources;
- Robolectric is told where the manifest and the resource package are.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.quarero.polaroidfx"


def unique_name(aar):
    # AARs of different groups can share a file name (android.arch core and lifecycle runtime-1.1.1.aar)
    return hashlib.md5(aar.encode()).hexdigest()[:8] + "-" + os.path.basename(aar)[:-4]


def unpack_classes(aar, out):
    stamp = os.path.join(out, ".aar-" + unique_name(aar))
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as jar, zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if entry.endswith(".class"):
                            classes.extract(entry, out)
    open(stamp, "w").close()


def main():
    target, main_aars, test_aars = sys.argv[1], sys.argv[2], sys.argv[3]
    base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    main_list = [a for a in main_aars.split(os.pathsep) if a]
    test_list = [a for a in test_aars.split(os.pathsep) if a and a not in main_list]
    classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
    aars_dir, assets = os.path.join(target, "aars"), os.path.join(target, "assets")
    for folder in (classes, test_classes, aars_dir):
        os.makedirs(folder, exist_ok=True)
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(base, "src/main/assets"), assets)

    res_dirs, packages = [os.path.join(base, "src/main/res")], []
    for aar in main_list:
        unpack_classes(aar, classes)
        # androidx pieces that other libraries bring clash with the support library's attributes:
        # their classes stay, their resources don't
        if "/androidx/" in aar:
            continue
        folder = os.path.join(aars_dir, unique_name(aar))
        if not os.path.isdir(folder):
            with zipfile.ZipFile(aar) as z:
                z.extractall(folder)
        if os.path.isdir(os.path.join(folder, "assets")):
            shutil.copytree(os.path.join(folder, "assets"), assets, dirs_exist_ok=True)
        r_txt = os.path.join(folder, "R.txt")
        if os.path.isdir(os.path.join(folder, "res")):
            res_dirs.append(os.path.join(folder, "res"))
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(folder, "AndroidManifest.xml")) as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    for aar in test_list:
        unpack_classes(aar, test_classes)

    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    resource_apk = os.path.join(target, "app.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-A", assets, "-J", os.path.join(target, "generated-sources/r"), "-F", resource_apk]
    for res in res_dirs:
        command += ["-S", res]
    if packages:
        command += ["--extra-packages", ":".join(p for p in packages if p != APP_PACKAGE)]
    os.makedirs(os.path.join(target, "generated-sources/r"), exist_ok=True)
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, resource_apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
