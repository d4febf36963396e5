/*
 * Serves a list view from the controller's page items, read anew on each call; row views are built
 * and filled by the controller.
 */
package app.book

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.evnetor.memodict.PageHolder

class ItemAdapter(
    private val controller: PageHolder,
) : BaseAdapter() {
    override fun getCount(): Int {
        return controller.page.items.size
    }

    override fun getItem(position: Int): Any {
        return controller.page.items.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Must stay above every item type returned below; ItemBuilder's type codes reach 29.
     */
    override fun getViewTypeCount(): Int {
        return 30
    }

    override fun getItemViewType(position: Int): Int {
        return controller.page.items.get(position).type
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a missing convertView makes a new row view; a recycled one is just rebound.
        val v1 = convertView as ViewGroup? ?: controller.createItemView(parent, controller.getItemType(position))
        controller.bindItemView(v1, position)
        return v1
    }
}
