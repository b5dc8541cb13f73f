/*
 * Expands lists of source roots and their matching destination roots into one flat list of source
 * and destination pairs, with an entry for every file and folder under each root. The constructor
 * walks each root recursively and maps every entry to a destination by appending its path below
 * the source root to the destination root. Each folder is listed before its contents, so a caller
 * can create folders in list order, or handle the deepest entries first by going backwards.
 */
package it.zab.bert.witransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

class FileCopyPlan
 {

  public static class FilePair
   {
    public File source;
    public File destination;
   }


  /**
   * Kept in parallel: entry i of destinationPaths is the destination for entry i of sourcePaths,
   * so it needs at least as many entries.
   */
  ArrayList<String> sourcePaths, destinationPaths;

  ArrayList<FilePair> pairs = new ArrayList<FilePair>();


  public FileCopyPlan(ArrayList<String> sourcePaths,
                      ArrayList<String> destinationPaths)
   {
    this.sourcePaths = sourcePaths;
    this.destinationPaths = destinationPaths;
    for (int i = 0; i < sourcePaths.size(); i++)
     {
      File rootSource = new File(sourcePaths.get(i));
      File rootDestination = new File(destinationPaths.get(i));
      collectPairs(rootSource, rootSource, rootDestination);
     }
   }


  // Returns the trailing path elements of sourcePath beyond the depth of destinationPath
  public static String relativePath(String sourcePath, String destinationPath)
   {
    StringTokenizer ptok = new StringTokenizer(sourcePath, File.separator);
    StringTokenizer dtok = new StringTokenizer(destinationPath,
                                               File.separator);
    StringBuilder ret = new StringBuilder();
    // Elements are counted, not compared. For "/sd/a/b/c.txt" against "/sd/a", sd and a are
    // skipped, then "/b" and "/c.txt" are appended. Equal depth gives "". Empty tokens are
    // dropped, so the leading separator does not count.
    while (ptok.hasMoreElements())
      if (dtok.hasMoreElements())
       {
        ptok.nextElement();
        dtok.nextElement();
       }
      else
       {
        ret.append(File.separator).append(ptok.nextElement());
       }

    return ret.toString();

   }


  private void collectPairs(File source, File root, File destinationRoot)
   {
    FilePair pair = new FilePair();
    pair.source = source;
    pair.destination = resolveDestination(source, root, destinationRoot);
    pairs.add(pair);
    if (source.isDirectory())
     {
      File[] children = source.listFiles();
      // listFiles gives null for a folder it cannot read; that folder's contents are then left out
      // of the plan.
      if (children != null)
       {
        for (File f : children)
          collectPairs(f, root, destinationRoot);
       }
     }
   }


  public File resolveDestination(File source, File sourceRoot,
                                 File destinationRoot)
   {
    String relative = relativePath(source.getAbsolutePath(),
                                   sourceRoot.getAbsolutePath());
    String dest = destinationRoot.getAbsolutePath();
    // Example: the source /sd/a/b/c.txt under the root /sd/a, with the destination root /ext/a,
    // gives /ext/a/b/c.txt. The root itself maps to /ext/a.
    return new File(dest + relative);
   }


  public ArrayList<FilePair> getPairs()
   {
    return this.pairs;
   }


 }
