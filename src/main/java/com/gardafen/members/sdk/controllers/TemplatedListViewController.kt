/*
 * Shows a screen whose fields include a list built from a `templated_list` data object, with
 * paging and item selection. Setup reads that object, keeps a field builder and a pagination
 * helper made from it, and splices the built item fields into the screen's field list before the
 * base setup runs. Later page changes call back into replaceTemplatedFields, which drops the old
 * item fields and views, matched by fieldKey, and inserts new ones at the same anchor. Pagination
 * and item-click selectors are handled here, and every other selector goes to the base class.
 */
package com.gardafen.members.sdk.controllers

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.iterator
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.NavigationDirection
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.utils.allViews
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.field.FieldStateHandler
import com.gardafen.members.sdk.utils.field.IFieldStateHandler
import com.gardafen.members.sdk.utils.json.JsonDeserializable
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.members.sdk.utils.template.TemplatedListFactory
import com.gardafen.members.sdk.utils.template.builder.ITemplatedFieldBuilder
import com.gardafen.members.sdk.utils.template.pagination.IPaginationHelper
import org.json.JSONObject

open class TemplatedListViewController : BaseViewController(), ITemplatedListViewController {
    /**
     * The fieldKey value is what marks fields and views as templated: removal matches it against
     * each field's `templated_field_type` data and each view's templated view type tag.
     */
    override val dataKey: String = "default"
    override val fieldKey: String = "default"

    /**
     * Set only when the screen carries a `templated_list` object; its position decides where item
     * fields are inserted.
     */
    protected var cachedTemplatedList: TemplatedList? = null
        private set

    internal var paginationHelper: IPaginationHelper? = null
        private set

    /**
     * Stays null when the screen has no `templated_list`, and then no item fields are inserted.
     */
    private var templateBuilder: ITemplatedFieldBuilder? = null

    /**
     * Sets up the screen's processing parameters and  `TemplatedList` structure, doing following:
     *
     * 1. [TemplatedList] is deserialized from json.
     * 2. [TemplatedListFactory.provideTemplateBuilder] is called and its return values is stored in [templateBuilder].
     * 3. [TemplatedListFactory.providePaginationHelper] is called and its return values is stored in [paginationHelper].
     * 4. [populateFieldsWithTemplatedFields] is called, to insert `TemplatedList` into screen fields, that will be shown ASAP.
     * 5. [BaseViewController.setupScreenWithData] is called for normal screen creation routine.
     */
    override fun setupScreenWithData(screen: Screen?) {
        // Order matters: setupTemplates must fill templateBuilder and paginationHelper before the
        // fields are populated, and the fields must be inserted before the base setup runs so they
        // are part of the screen it sets up.
        if (screen == null) return
        setupTemplates(screen)
        populateFieldsWithTemplatedFields(screen)
        super.setupScreenWithData(screen)
    }

    /**
     * Tries to get [TemplatedList] from the screen data stored under the `templated_list` key.
     * If it is found - a [ITemplatedFieldBuilder] based on current [screen]
     * is created and stored in [templateBuilder] for future usage.
     */
    private fun setupTemplates(screen: Screen) {
        // A missing or unreadable object gives null, which leaves the builder, helper and cached
        // list unset.
        val templatedList = deserializeDataObject<TemplatedList>(
            Misc.screenDataObject(screen, "templated_list")
        ) // it's okay if this field is not present

        templatedList?.let {
            templateBuilder = TemplatedListFactory.provideTemplateBuilder(it, this)
            { dataModel, itemField, index, dataSetSize -> convert(dataModel, itemField, index, dataSetSize) }
            cachedTemplatedList = it
            paginationHelper = TemplatedListFactory.providePaginationHelper(screen, templateBuilder!!, this)
        }
    }

    /**
     * Reads [data] as [T]. A [JSONObject] is deserialized with the deserializer registered in
     * [JsonDeserializableContainer]; otherwise, or if that yields nothing, [data] is cast to [T].
     */
    private inline fun <reified T : Any> deserializeDataObject(data: Any?): T? {
        // Only JSONObject input goes through the registered deserializer; any other value, such as
        // a String, is just cast, so a mismatched type yields null.
        if (data is JSONObject) {
            val container = JsonDeserializableContainer
            // A missing or mistyped registry entry is logged, not thrown, and the code falls
            // through to the plain cast below.
            val deserializable = runCatching {
                val found = container.jsonDeserializableMap[T::class]
                    ?: throw IllegalStateException(
                        "No [${JsonDeserializable::class.simpleName}] found for class ${T::class}. " +
                            "It should be added manually to ${container::class.qualifiedName}.jsonDeserializableMap"
                    )
                @Suppress("UNCHECKED_CAST")
                found as? JsonDeserializable<T>
                    ?: throw IllegalStateException("Deserializable [${found::class}] can not be cast to [${T::class}]")
            }.onFailure {
                Logger.TDLogE(container, it.message)
            }.getOrNull()
            // For example, with T = JSONObject and no registered deserializer, this returns data
            // itself via the cast; with a deserializer that returns null, the cast is also tried.
            return deserializable?.fromJsonOrNull(data) ?: data as? T
        }
        return data as? T
    }

    /**
     * The method builds a list of `Field`s instances representing templated list items
     * and inserts it into the fields of the given [screen]. [paginationHelper] is used
     * to determine which items should be shown to the user.
     */
    private fun populateFieldsWithTemplatedFields(screen: Screen) {
        val templatedFieldsInsertionIndex = getTemplatedFieldsInsertionIndex(screen)
        // When paginationHelper is null, build receives a null range; with no builder an empty
        // list is inserted and the fields stay as they were.
        screen.fields?.addAll(
            templatedFieldsInsertionIndex,
            templateBuilder?.build(
                paginationHelper?.currentItemsRange
            ) ?: listOf()
        )
    }

    /**
     * @return Index in [Screen.fields] at which the new templated fields should be inserted.
     */
    protected open fun getTemplatedFieldsInsertionIndex(screen: Screen): Int {
        val cachedTemplatedList = cachedTemplatedList
        if (cachedTemplatedList != null) {
            val position = cachedTemplatedList.position
            if (position != null) {
                // The first field whose name matches is taken. For fields [a, b, c] with fieldName
                // "b", BELOW gives 2, any other alignment gives 1, and an unknown name falls
                // through to 3, the end of the list.
                val index = screen.fields.indexOfFirst { it.name == position.fieldName }
                if (index != -1) {
                    return if (position.alignment == TemplatedList.Position.Alignment.BELOW) index + 1 else index
                }
            }
        }
        // Without a cached list, a position or a matching field, items are appended after all
        // existing fields.
        return screen.fields.size
    }

    /**
     * @return Index in [screenItemsContainer] at which the new templated views should be inserted
     * or null, if no such position is found.
     */
    protected open fun getTemplatedViewsInsertionIndex(screen: Screen): Int? {
        val views = screenItemsContainer
        val insertionIndex = getTemplatedFieldsInsertionIndex(screen)

        // The anchor is the view of the field currently at the fields insertion index, and the
        // templated views go at that view's position in the container.
        val view = screen.fields.getOrNull(insertionIndex)?.view ?: return null
        return views
            ?.indexOfChild(view)
            ?.takeIf { it >= 0 }
    }

    /**
     * Iterates through [fields] and creates views for them in [screenItemsContainer],
     * starting at [startIndex].
     */
    private fun createViewsForTemplatedFields(startIndex: Int, fields: List<Field>) {
        // Nothing is created when the container is not available.
        val views = screenItemsContainer ?: return

        // Views are placed at consecutive container positions, so they keep the order of fields.
        fields.forEachIndexed { index, field ->
            createViewForTemplatedField(views, startIndex + index, field)
        }
    }

    /**
     * Adds a view of [field] to the [container].
     * A cached view that is not attached to a window is reused. Otherwise a new one is created
     * using [createViewForField] of base class and added to the [container].
     */
    private fun createViewForTemplatedField(
        container: ViewGroup,
        index: Int,
        field: Field
    ) {
        val view = getTemplatedCachedViewFor(field)
        // A cached view still attached to a window is not re-added; a new view is built for the
        // field instead.
        if (view != null && !view.isAttachedToWindow) {
            container.addView(view, index)
        } else {
            createViewForField(container, index, field)
        }
    }

    /**
     * Provides way to get the cached view of a templated list field. Looks it up by field name by default.
     */
    protected open fun getTemplatedCachedViewFor(field: Field): View? = fields[field.name]

    /**
     * The state handler gets a function reference, so it reads the current view set each time it
     * calls, not a snapshot taken here.
     */
    override fun createFieldStateHandler(): IFieldStateHandler {
        return FieldStateHandler(createDefaultStateHandlersProvider(), ::provideViewsForFieldStateHandler)
    }

    /**
     * A hash set is used because the views of screen fields and those inside cached field views
     * can overlap, and each view must appear only once.
     */
    protected open fun provideViewsForFieldStateHandler(): Set<View> {
        val views = hashSetOf<View>()
        val screenFields = screenData.fields

        views.addAll(screenFields.flatMap { it.allViews() })

        // Additionally collect all views embedded in the cached views of fields
        views.addAll(fields.values.flatMap { it.allViews })

        return views
    }

    /**
     * Removes all [Field]s from [screenData]'s [Screen.fields], that has
     * data with `templated_field_type` key equal to [fieldKey].
     */
    private fun removeTemplatedFields() {
        // Fields whose `templated_field_type` data is missing or not a String never equal fieldKey
        // and are kept.
        screenData?.fields?.removeAll { field ->
            val fieldData = deserializeDataObject<String>(Misc.fieldDataObject(field, "templated_field_type"))
            fieldData == fieldKey
        }
    }

    /**
     * Removes all [View]s, that has `R.id.gardafen_templated_view_type_tag` tag with value of
     * [fieldKey] from [screenItemsContainer].
     */
    private fun removeTemplatedViews() {
        // The container iterator removes each matching child from the ViewGroup itself, and views
        // with no tag or a non-String tag are kept.
        screenItemsContainer?.let {
            val iterator = it.iterator()
            iterator.forEachRemaining { view ->
                if (view.getTag(R.id.gardafen_templated_view_type_tag) as? String == fieldKey) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Removes already added templated fields from [screenData] and templated views from [screenItemsContainer]
     * and adds specified [fields] with their views to the [screenItemsContainer].
     * @param fields New templated fields to be added to [screenData]
     */
    override fun replaceTemplatedFields(fields: List<Field>) {
        // Old fields and views are removed first, so both insertion indices are computed on the
        // screen without the previous page's items.
        removeTemplatedFields()
        removeTemplatedViews()

        val screen = screen

        val templatedFieldsInsertionIndex = getTemplatedFieldsInsertionIndex(screen)
        // Falls back to the end of the container when no anchor view is found in it.
        val templatedViewsInsertionIndex = getTemplatedViewsInsertionIndex(screen)
            ?: screenItemsContainer?.childCount ?: 0

        screen.fields.addAll(templatedFieldsInsertionIndex, fields)
        createViewsForTemplatedFields(templatedViewsInsertionIndex, fields)
    }

    override fun invokeSelector(action: Action?, field: Field?) {
        // A null action or an unknown selector value goes to the base class unchanged.
        when (action?.value) {
            PREVIOUS_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.BACKWARD)
            NEXT_PAGINATION_PAGE_SELECTOR -> handlePaginationSelector(NavigationDirection.FORWARD)
            ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR -> handleListItemClick(field)
            else -> super.invokeSelector(action, field)
        }
    }

    /**
     * @param direction A direction in which the list should move, based on clicked pagination button
     */
    private fun handlePaginationSelector(direction: NavigationDirection) {
        // Paging is ignored on screens without a templated list, because the helper is never
        // created there.
        val paginationHelper = paginationHelper ?: return
        // The helper reports whether the page actually moved, so a press at the first or last page
        // does not scroll.
        val pageChanged = when (direction) {
            NavigationDirection.FORWARD -> paginationHelper.nextPage()
            NavigationDirection.BACKWARD -> paginationHelper.previousPage()
        }
        if (pageChanged) {
            // Go to the top of current view to bring the user back to the beginning of the list
            rootScrollView.post {
                rootScrollView.smoothScrollTo(0, 0)
            }
        }
    }

    /**
     * Called when the `TemplatedList` list item is in turn clicked, i.e. when an action with the
     * `ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR` selector is invoked.
     *
     * By default it replaces selectedData with the `url_request_data` object of the field's
     * `templated_field_data_model_key` data. If there is no such object, selectedData stays unchanged.
     *
     * @param field selected `TemplatedList` item field.
     */
    protected open fun handleListItemClick(field: Field?) = populateSelectedDataWith(field)

    /**
     * Called on every single element of templated list data to be filled with the data. Default implementation
     * is empty.
     *
     * @param dataModel Source data object.
     * @param itemField Destination field.
     * @param index Order in the data set.
     * @param dataSetSize Amount of all data items.
     */
    protected open fun convert(dataModel: JSONObject, itemField: JSONObject, index: Int, dataSetSize: Int) {
        // default implementation does not do anything
    }

    /**
     * Leaves selectedData untouched when the field is null, has no data model or the model has no
     * `url_request_data` object.
     */
    private fun populateSelectedDataWith(templatedField: Field?) {
        val fieldData = templatedField?.let {
            deserializeDataObject<JSONObject>(Misc.fieldDataObject(it, "templated_field_data_model_key"))
        } ?: return
        val urlData = fieldData.optJSONObject("url_request_data") ?: return

        // Clearing first means the selection holds only the clicked item's request data, with no
        // entries left from earlier selections.
        selectedData.clear()
        selectedData["url_request_data"] = urlData
    }

    /**
     * NAME is public, while the selector strings stay private and are used only by invokeSelector
     * to route actions.
     */
    companion object {
        const val NAME = "TemplatedListViewController"
        private const val PREVIOUS_PAGINATION_PAGE_SELECTOR = "previousPaginationPage"
        private const val NEXT_PAGINATION_PAGE_SELECTOR = "nextPaginationPage"
        private const val ON_TEMPLATED_LIST_ITEM_SELECTED_SELECTOR = "onTemplatedListItemSelected"
    }
}
