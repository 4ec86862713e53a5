// Android build steps for a plain Maven build (no Gradle, no Android SDK).
// Run by gmavenplus at generate-sources, after Maven has resolved the test class path. It
//  1. unpacks every resolved AAR into target/android/aar/ and puts its classes.jar (and libs/*.jar)
//     on the class path in place of the .aar (Maven puts no AAR there itself);
//  2. builds target/android/android-ext.apk: the public resources of the android-all jar's API level
//     that Debian's framework-res.apk (API 29) lacks (android:attr/lStar...), with their real ids;
//  3. merges the app manifest with the <application> entries of the libraries' manifests;
//  4. aapt2-compiles the resources of the libraries and of the app, links them into
//     target/android/resources.ap_ and R.txt;
//  5. writes R.java for the app package and for every library package (the symbols of the library's
//     own R.txt, with the app's final ids), compiles them into target/android/r-classes and puts that
//     on the class path;
//  6. writes com/android/tools/test_config.properties (what Robolectric reads) on the test class path;
// Steps 2-5 are skipped when their inputs have not changed.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import javax.tools.ToolProvider
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

def prj = project
def props = prj.properties
File base = prj.basedir
File out = new File(prj.build.directory, 'android')
out.mkdirs()
String appPackage = props['android.package']
String aapt2 = props['android.aapt2'] ?: 'aapt2'
File frameworkRes = new File(props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk')
File appManifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File appAssets = new File(base, 'src/main/assets')
if (!frameworkRes.file) fail("missing ${frameworkRes}: apt-get install android-framework-res")

def fail(String msg) { throw new org.apache.maven.plugin.MojoExecutionException(msg) }

def run(List<String> cmd, File dir = null) {
    def pb = new ProcessBuilder(cmd).redirectErrorStream(true)
    if (dir) pb.directory(dir)
    def p = pb.start()
    def text = p.inputStream.text
    int rc = p.waitFor()
    if (rc != 0) {
        throw new org.apache.maven.plugin.MojoExecutionException("${cmd.take(3).join(' ')} ... failed (${rc}):\n${text}")
    }
    return text
}

def unzip(File zip, File dir) {
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
}

// aapt2 2.19 (Android 10) does not know <macro> (Android 12): material >= 1.6 defines them in
// values.xml and uses "@macro/name" in its own resources. A macro is replaced by its text at compile
// time and has no id or R field, so do the same here.
def expandMacros(File res) {
    if (!res.directory) return
    def macros = [:]
    def valueFiles = res.listFiles().findAll { it.name.startsWith('values') }.collectMany { d -> d.listFiles().findAll { it.name.endsWith('.xml') } }
    valueFiles.each { f ->
        String t = f.getText('UTF-8')
        if (!t.contains('<macro')) return
        def m = t =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/
        while (m.find()) macros[m.group(1)] = m.group(2).trim()
        f.setText(t.replaceAll(/(?s)[ \t]*<macro\s+name="[^"]+"\s*>.*?<\/macro>[ \t]*\r?\n?/, ''), 'UTF-8')
    }
    if (!macros) return
    def ref = /@(?:\*?[A-Za-z0-9_.]+:)?macro\/([A-Za-z0-9_.]+)/
    // macros may name other macros
    for (int i = 0; i < 10; i++) {
        boolean changed = false
        macros.each { k, v ->
            String nv = v.replaceAll(ref) { all, name -> macros.containsKey(name) ? macros[name] : all }
            if (nv != v) { macros[k] = nv; changed = true }
        }
        if (!changed) break
    }
    res.eachFileRecurse { f ->
        if (!f.file || !f.name.endsWith('.xml')) return
        String t = f.getText('UTF-8')
        if (!t.contains('macro/')) return
        f.setText(t.replaceAll(ref) { all, name -> macros.containsKey(name) ? macros[name] : all }, 'UTF-8')
    }
}

// fingerprint of files: path, size, mtime
def fingerprint(List<File> files) {
    def sb = new StringBuilder()
    files.each { root ->
        if (!root.exists()) { sb.append(root.path).append(":none\n"); return }
        def list = root.directory ? (([] as List<File>).tap { l -> root.eachFileRecurse { if (it.file) l << it } }).sort { it.path } : [root]
        list.each { sb.append(it.path).append(':').append(it.length()).append(':').append(it.lastModified()).append('\n') }
    }
    return sb.toString()
}

// a stamp also holds this script's own size and time, so editing the script redoes every step
def upToDate(File stamp, String fp) { stamp.file && stamp.text == fp }
String scriptFp = fingerprint([new File(base, 'src/build/android.groovy')])

def parseXml(File f) {
    def dbf = DocumentBuilderFactory.newInstance()
    dbf.namespaceAware = true
    return dbf.newDocumentBuilder().parse(f)
}

final String ANDROID_NS = 'http://schemas.android.com/apk/res/android'
final String TOOLS_NS = 'http://schemas.android.com/tools'

// ---------------------------------------------------------------- 1. AARs on the class path
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def libs = []          // [artifact, dir, pkg, resDir, rTxt, manifest]
def extraArtifacts = []
File androidAll = null
prj.artifacts.each { a ->
    if (a.groupId == 'org.robolectric' && a.artifactId == 'android-all') androidAll = a.file
    if (a.type != 'aar') return
    File aar = a.file
    File dir = new File(out, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    String fp = "${aar.path}:${aar.length()}:${aar.lastModified()}:unpack-v1"   // bump when unpacking changes
    if (!upToDate(stamp, fp)) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(aar, dir)
        expandMacros(new File(dir, 'res'))
        stamp.text = fp
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.file) {           // an AAR without code: an empty jar keeps the class path valid
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${j.name}", a.version, a.scope, 'jar', null, jarHandler)
        x.file = j
        extraArtifacts << x
    }
    File mf = new File(dir, 'AndroidManifest.xml')
    String pkg = mf.file ? parseXml(mf).documentElement.getAttribute('package') : null
    libs << [artifact: a, dir: dir, pkg: pkg, res: new File(dir, 'res'), rtxt: new File(dir, 'R.txt'),
             manifest: mf, assets: new File(dir, 'assets')]
}
// Maven re-filters project.artifacts from the resolved set before every mojo: extend that set
def addArtifacts = { List extra -> def all = new LinkedHashSet(prj.artifacts); all.addAll(extra); prj.resolvedArtifacts = all }
addArtifacts(extraArtifacts)
if (androidAll == null) fail('org.robolectric:android-all must be a dependency (scope provided)')
log.info("android: ${libs.size()} AARs on the class path")

// ---------------------------------------------------------------- 2. framework resources newer than API 29
// aapt2 cannot read the android-all jar's resources.arsc, and Debian's framework-res.apk is API 29.
// The android-all jar's android.R$* classes list every public framework resource with its id
// (public ids never change), so declare those missing from framework-res.apk in a second
// "android" package. Values are placeholders: at run time Robolectric uses the real framework.
File extApk = new File(out, 'android-ext.apk')
File extStamp = new File(out, 'android-ext.stamp')
String extFp = fingerprint([androidAll, frameworkRes]) + scriptFp
if (!upToDate(extStamp, extFp)) {
    def known = [] as Set
    run([aapt2, 'dump', 'resources', frameworkRes.path]).eachLine { line ->
        def m = line =~ /^\s+resource 0x[0-9a-f]+ ([a-z]+)\/(\S+)/
        if (m.find()) known << "${m.group(1)}/${m.group(2)}".toString()
    }
    // formats of the newer attributes that libraries use; others are declared without a format
    def attrFormats = [lStar: 'float']
    def values = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    def cl = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
    int added = 0
    ['attr', 'color', 'dimen', 'drawable', 'string', 'integer', 'bool', 'id'].each { type ->
        Class<?> c
        try { c = Class.forName("android.R\$${type}", false, cl) } catch (ClassNotFoundException e) { return }
        def fields = c.declaredFields.findAll { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == int.class }
        // aapt2 2.19 allows one type id per type: newer platforms put a few late additions in a
        // second block (attr 0x01b7....); those are left out.
        def typeIds = fields.countBy { (it.getInt(null) >> 16) & 0xff }
        int mainTypeId = typeIds.max { it.value }.key
        fields.each { f ->
            String name = f.name
            if (known.contains("${type}/${name}".toString())) return
            int id = f.getInt(null)
            if (((id >> 16) & 0xff) != mainTypeId) { log.debug("android-ext: skipping ${type}/${name}"); return }
            switch (type) {
                case 'attr': values << (attrFormats[name] ? "  <attr name=\"${name}\" format=\"${attrFormats[name]}\"/>\n" : "  <attr name=\"${name}\"/>\n"); break
                case 'color': values << "  <color name=\"${name}\">#00000000</color>\n"; break
                case 'dimen': values << "  <dimen name=\"${name}\">0dp</dimen>\n"; break
                case 'drawable': values << "  <drawable name=\"${name}\">#00000000</drawable>\n"; break
                case 'string': values << "  <string name=\"${name}\">${name}</string>\n"; break
                case 'integer': values << "  <integer name=\"${name}\">0</integer>\n"; break
                case 'bool': values << "  <bool name=\"${name}\">false</bool>\n"; break
                case 'id': values << "  <item type=\"id\" name=\"${name}\"/>\n"; break
            }
            values << "  <public type=\"${type}\" name=\"${name}\" id=\"0x${Integer.toHexString(id)}\"/>\n"
            added++
        }
    }
    cl.close()
    values << '</resources>\n'
    File extDir = new File(out, 'android-ext')
    extDir.deleteDir()
    new File(extDir, 'res/values').mkdirs()
    new File(extDir, 'res/values/public.xml').text = values.toString()
    new File(extDir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    run([aapt2, 'compile', '--dir', new File(extDir, 'res').path, '-o', new File(extDir, 'compiled.zip').path])
    run([aapt2, 'link', '--manifest', new File(extDir, 'AndroidManifest.xml').path, '-o', extApk.path,
         new File(extDir, 'compiled.zip').path])
    extStamp.text = extFp
    log.info("android: android-ext.apk declares ${added} framework resources newer than framework-res.apk")
}

// ---------------------------------------------------------------- 3. merged manifest
// A small manifest merger: the app's manifest, then each library's <uses-permission>, <permission>
// and <application> children. Elements are matched by tag and android:name; a match merges the
// named children (e.g. the <meta-data> of androidx.startup's InitializationProvider) instead of
// adding a duplicate. The app wins; tools:node="remove" in the app drops the library element;
// tools:* attributes are stripped; ${applicationId} becomes the app package.
File mergedManifest = new File(out, 'AndroidManifest.xml')
File manifestStamp = new File(out, 'manifest.stamp')
String manifestFp = fingerprint([appManifest] + libs.collect { it.manifest }) + scriptFp
if (!upToDate(manifestStamp, manifestFp)) {
    def doc = parseXml(appManifest)
    def root = doc.documentElement
    if (!root.getAttribute('package')) root.setAttribute('package', appPackage)
    def elements = { parent -> def l = []; def k = parent.childNodes; for (int i = 0; i < k.length; i++) if (k.item(i).nodeType == org.w3c.dom.Node.ELEMENT_NODE) l << k.item(i); l }
    def app = elements(root).find { it.tagName == 'application' }
    if (app == null) { app = doc.createElement('application'); root.appendChild(app) }
    def nameOf = { el -> el.getAttributeNS(ANDROID_NS, 'name') }
    def merge
    merge = { target, libEl ->      // target: element of the merged doc; libEl: same element in a library
        elements(libEl).each { c ->
            String n = nameOf(c)
            if (!n) return           // unnamed children (intent-filter...) only come with their element
            def mine = elements(target).find { it.tagName == c.tagName && nameOf(it) == n }
            if (mine == null) target.appendChild(doc.importNode(c, true))
            else if (!(mine.getAttributeNS(TOOLS_NS, 'node') in ['remove', 'replace'])) merge(mine, c)
        }
    }
    libs.each { lib ->
        if (!lib.manifest.file) return
        def lroot = parseXml(lib.manifest).documentElement
        def perms = doc.createElement('x')
        elements(lroot).findAll { it.tagName in ['uses-permission', 'permission'] }.each { perms.appendChild(doc.importNode(it, true)) }
        merge(root, perms)
        elements(lroot).findAll { it.tagName == 'application' }.each { merge(app, it) }
    }
    def clean
    clean = { el ->
        def attrs = el.attributes
        for (int i = attrs.length - 1; i >= 0; i--) {
            def at = attrs.item(i)
            if (at.namespaceURI == TOOLS_NS || at.nodeName == 'xmlns:tools') el.removeAttributeNode(at)
        }
        def kids = el.childNodes
        for (int i = kids.length - 1; i >= 0; i--) {
            def k = kids.item(i)
            if (k.nodeType == org.w3c.dom.Node.TEXT_NODE && !k.nodeValue.trim()) el.removeChild(k)
            else if (k.nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
                if (k.getAttributeNS(TOOLS_NS, 'node') == 'remove') el.removeChild(k) else clean(k)
            }
        }
    }
    clean(root)
    def tf = TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(OutputKeys.INDENT, 'yes')
    tf.setOutputProperty('{http://xml.apache.org/xslt}indent-amount', '4')
    def sw = new StringWriter()
    tf.transform(new DOMSource(doc), new StreamResult(sw))
    mergedManifest.text = sw.toString().replace('${applicationId}', appPackage)
    manifestStamp.text = manifestFp
}

// ---------------------------------------------------------------- 4. aapt2 compile + link
File compiledDir = new File(out, 'compiled')
compiledDir.mkdirs()
def compileRes = { File res, String key ->
    File zip = new File(compiledDir, key + '.zip')
    File stamp = new File(compiledDir, key + '.stamp')
    String fp = fingerprint([res])
    if (!upToDate(stamp, fp)) {
        zip.delete()
        run([aapt2, 'compile', '--dir', res.path, '-o', zip.path])
        stamp.text = fp
    }
    return zip
}
// Lowest priority first: aapt2 overlays (-R) override what comes before them, and the app comes last.
// As with Gradle, a library should override its dependencies: order by depth in the dependency tree
// (deepest first; Maven keeps the nearest path of each artifact).
def depth = { lib -> lib.artifact.dependencyTrail?.size() ?: 0 }
def resLibs = libs.findAll { it.res.directory && it.res.list().length > 0 }.withIndex()
        .sort { x, y -> depth(y[0]) <=> depth(x[0]) ?: y[1] <=> x[1] }.collect { it[0] }
def compiled = resLibs.collect { compileRes(it.res, "${it.artifact.groupId}_${it.artifact.artifactId}") }
File appZip = appRes.directory ? compileRes(appRes, 'app') : null
File apk = new File(out, 'resources.ap_')
File rTxt = new File(out, 'R.txt')
File linkStamp = new File(out, 'link.stamp')
String linkFp = fingerprint(compiled + (appZip ? [appZip] : []) + [mergedManifest, extApk, appAssets]) +
        libs.collect { it.assets.path }.join(',') + scriptFp
if (!upToDate(linkStamp, linkFp)) {
    def inputs = compiled + (appZip ? [appZip] : [])
    def cmd = [aapt2, 'link', '-I', frameworkRes.path, '-I', extApk.path,
               '--manifest', mergedManifest.path, '-o', apk.path,
               '--output-text-symbols', rTxt.path, '--auto-add-overlay', '--warn-manifest-validation']
    if (appAssets.directory) cmd += ['-A', appAssets.path]
    libs.findAll { it.assets.directory }.each { cmd += ['-A', it.assets.path] }
    if (inputs) {
        cmd << inputs[0].path
        inputs.drop(1).each { cmd += ['-R', it.path] }
    }
    long t0 = System.currentTimeMillis()
    def text = run(cmd)
    text.eachLine { if (it.contains('error')) log.warn(it) }
    linkStamp.text = linkFp
    log.info("android: aapt2 linked ${inputs.size()} resource sets in ${System.currentTimeMillis() - t0} ms")
}

// ---------------------------------------------------------------- 5. R classes
File rSrc = new File(out, 'r-src')
File rClasses = new File(out, 'r-classes')
File rStamp = new File(out, 'r.stamp')
String rFp = fingerprint([rTxt] + libs.collect { it.rtxt }) + appPackage + scriptFp
if (!upToDate(rStamp, rFp)) {
    // R.txt lines: "int attr foo 0x7f030001", "int[] styleable Foo { 0x.., 0x.. }", "int styleable Foo_bar 0"
    def parse = { File f ->
        def m = new LinkedHashMap<String, LinkedHashMap<String, List<String>>>()
        f.eachLine { line ->
            def parts = line.split(' ', 4)
            if (parts.length < 4) return
            m.computeIfAbsent(parts[1]) { new LinkedHashMap() }.put(parts[2], [parts[0], parts[3]])
        }
        return m
    }
    def app = parse(rTxt)
    def writeR = { String pkg, Map<String, Map<String, List<String>>> symbols ->
        def sb = new StringBuilder("package ${pkg};\n\n/** Generated by src/build/android.groovy. */\npublic final class R {\n  private R() {}\n")
        symbols.each { type, entries ->
            sb << "  public static final class ${type} {\n    private ${type}() {}\n"
            entries.each { name, tv ->
                if (tv[0] == 'int[]') sb << "    public static final int[] ${name} = ${tv[1]};\n"
                else sb << "    public static final int ${name} = ${tv[1]};\n"
            }
            sb << "  }\n"
        }
        sb << "}\n"
        File f = new File(rSrc, pkg.replace('.', '/') + '/R.java')
        f.parentFile.mkdirs()
        f.text = sb.toString()
        return f
    }
    rSrc.deleteDir()
    def sources = [writeR(appPackage, app)]
    int missing = 0
    def perPackage = new LinkedHashMap<String, Map<String, Map<String, List<String>>>>()
    libs.each { lib ->
        if (!lib.rtxt.file || lib.rtxt.length() == 0 || lib.pkg == appPackage) return
        if (!lib.pkg) { log.warn("android: ${lib.artifact}: R.txt but no package in its manifest; no R class"); return }
        def sym = perPackage.computeIfAbsent(lib.pkg) { new LinkedHashMap() }
        parse(lib.rtxt).each { type, entries ->
            entries.each { name, tv ->
                def v = app[type]?.get(name)
                if (v == null) { missing++; log.debug("android: ${lib.pkg}: no ${type}/${name} in R.txt"); return }
                sym.computeIfAbsent(type) { new LinkedHashMap() }.put(name, v)
            }
        }
    }
    perPackage.each { pkg, sym -> sources << writeR(pkg, sym) }
    if (missing) log.info("android: ${missing} symbols of library R.txt files left out: not in the linked resources (they belong to older versions of libraries; use -X to list)")
    rClasses.deleteDir()
    rClasses.mkdirs()
    def javac = ToolProvider.systemJavaCompiler
    def fm = javac.getStandardFileManager(null, null, null)
    def units = fm.getJavaFileObjectsFromFiles(sources)
    boolean ok = javac.getTask(null, fm, null, ['--release', '8', '-nowarn', '-d', rClasses.path], null, units).call()
    fm.close()
    if (!ok) fail('javac failed on the generated R classes')
    rStamp.text = rFp
    log.info("android: R classes for ${sources.size()} packages")
}
def rArtifact = new DefaultArtifact('local.android', 'r-classes', '1', 'compile', 'jar', null, jarHandler)
rArtifact.file = rClasses
addArtifacts([rArtifact])

// ---------------------------------------------------------------- 6. Robolectric's build-system API
File testConfigDir = new File(out, 'test-config')
File testConfig = new File(testConfigDir, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
String tc = "android_merged_manifest=${mergedManifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${appPackage}\n"
if (!testConfig.file || testConfig.text != tc) testConfig.text = tc
def tcArtifact = new DefaultArtifact('local.android', 'test-config', '1', 'test', 'jar', null, jarHandler)
tcArtifact.file = testConfigDir
addArtifacts([tcArtifact])
