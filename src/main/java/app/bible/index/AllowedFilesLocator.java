/*
 * Collects module files whose names are listed in the static allowedNames, which must be set
 * before construction. Each entry is split on commas: the first field names the file and the
 * second goes to ModuleFile. Output follows list order.
 */
package app.bible.index;

import app.module.index.ModuleFile;
import app.module.index.ModuleScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllowedFilesLocator implements ModuleScanner {
  public static List allowedNames;

  public AllowedFilesLocator(){
    if(allowedNames==null){
      throw new IllegalStateException("readAllowedFiles not called");
    }
  }

  @Override
  public ModuleFile[] scan(File[] bookFolders,Object bookInfoOut){
    List files=new ArrayList();
    // Each folder is tried in turn, first with the lower-case name and then with the upper-case
    // name. The first folder that holds the file wins, so each entry yields at most one
    // ModuleFile.
    for(int i=0;i<allowedNames.size();i++){
      String n=(String)allowedNames.get(i);
      for(int j=0;j<bookFolders.length;j++){
        File f;
        String[]p=n.split(",");
        f=new File(bookFolders[j],p[0].toLowerCase());
        if(!f.exists()){
          f=new File(bookFolders[j],p[0].toUpperCase());
        }
        if(f.exists()){
          ModuleFile mf=new ModuleFile(f,p[1]);
          files.add(mf);
          break;
        }
      }
    }
    return (ModuleFile[])files.toArray(new ModuleFile[files.size()]);
  }

}
