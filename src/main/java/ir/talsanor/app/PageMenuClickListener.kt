/*
 * Handles a choice from a page's menu: item 0 swaps the page with the one before it and item 1
 * with the one after it. Each move saves and redraws the document screen, and item 2 asks for
 * confirmation before PageDeleteClickListener removes the page.
 */
package ir.talsanor.app

import android.app.AlertDialog
import android.content.DialogInterface
import java.util.Collections

internal class PageMenuClickListener(private val index: Int, private val document: ScanDocument, private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        // A move off either end is ignored, so index 0 cannot move up and the last page cannot
        // move down.
        when(w){0->if(index>0){Collections.swap(document.pages,index,index-1);document.save();activity.documentScreen()}
        1->if(index<document.pages.lastIndex){Collections.swap(document.pages,index,index+1);document.save();activity.documentScreen()}
        2->AlertDialog.Builder(activity).setMessage("این صفحه حذف شود؟").setPositiveButton("حذف",PageDeleteClickListener(document,index,activity)).setNegativeButton("انصراف",null).show()}
    }
}
