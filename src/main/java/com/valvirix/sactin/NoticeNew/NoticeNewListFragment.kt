/*
 * Shows a vertical list of notices fetched from the server and lets the user open one or go on to
 * create a new one. onActivityCreated wires the views and starts the first fetch through
 * getNotices, which is called again on every pull-to-refresh. Each response rebuilds the adapter
 * from mValues, and its click listener starts NotificationDetailsNewActivity with the tapped
 * notice's id. The no-data label is hidden when a request starts and shown again by the callback
 * when the request fails or the list comes back empty. NoticeViewModel is taken at activity scope,
 * so other fragments of the same activity share that instance.
 */
package com.valvirix.sactin.NoticeNew

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.R
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * A fragment representing a list of Items.
 */
class NoticeNewListFragment : Fragment() {

    /**
     * Assigned in onActivityCreated with the activity as owner, so it outlives this fragment's
     * view.
     */
    lateinit var viewModel : NoticeViewModel
    var mAdapter: NoticeNewListAdapter? = null
    /**
     * A successful response replaces this list. An unsuccessful one leaves the previous list,
     * which is then bound to a new adapter again.
     */
    var mValues: List<NewNoticeModel> = ArrayList()
    var listener: OnListClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {  // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notice_new_list, container, false)
    }

    /**
     * Runs after onCreateView, so requireView finds the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)
        val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        // The toolbar is looked up by id in the activity's layout, using another package's R
        // class. If it is absent, the ?. calls skip both the back handler and the title.
        activity?.findViewById<Toolbar>(com.valvirix.sactin.vpspiravom.R.id.toolbarLayout)?.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        activity?.findViewById<Toolbar>(com.valvirix.sactin.vpspiravom.R.id.toolbarLayout)?.title = "Notice"

        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            getNotices()
        }
        getNotices()

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fabAdd).setOnClickListener {
            findNavController().navigate(R.id.action_noticeNewListFragment_to_createNewNoticeFragment)
        }
    }

    /**
     * Adds the menu_notification items to the activity's options menu; onCreate's
     * setHasOptionsMenu(true) is needed for this to be called.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_notification, menu)
    }

    private fun getNotices() {
        // Hidden at the start of each request so that an earlier empty result does not stay on
        // screen while reloading.
        requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.GONE
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.isRefreshing = true

        val apiClient: Retrofit? = activity?.let { APIClient.getInstance()!!.getClient(it) }
        val apiInterface = apiClient!!.create(APIInterface::class.java)
        val call = apiInterface.getNoticeNew()

        // Retrofit on Android delivers these callbacks on the main thread, so views can be touched
        // directly.
        call.enqueue(object : Callback<APIInterface.Model.NoticeNewList> {
            override fun onResponse(call: Call<APIInterface.Model.NoticeNewList>, response: Response<APIInterface.Model.NoticeNewList>) {
                // The response can arrive after the view is destroyed; returning early keeps the
                // requireView calls below from throwing.
                if (view == null) return
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null){
                    val swipeRefreshView = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    swipeRefreshView.isRefreshing = false
                }
                // The label is shown both for an empty body (count 0) and for a non-2xx response.
                // In either case the adapter below is still rebuilt.
                if (response.isSuccessful) {
                    mValues = response.body()!!.data
                    if (mValues.count() == 0){
                        requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
                }
                // The listener and adapter are recreated on every response. The id goes under
                // "NoticeNewId", the key NotificationDetailsNewActivity reads.
                listener = object : OnListClickListener {
                    override fun onListClick(item: NewNoticeModel) {
                        val intent = Intent(requireContext(), NotificationDetailsNewActivity::class.java)
                        intent.putExtra("NoticeNewId", item.id)
                        context?.startActivity(intent)
                    }
                }
                mAdapter = NoticeNewListAdapter(mValues, listener)
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = mAdapter
            }
            override fun onFailure(call: Call<APIInterface.Model.NoticeNewList>, t: Throwable) {
                // On a network failure the current list stays as it is; only the spinner stops and
                // an error toast appears.
                if (view != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
                    call.cancel()
                }
            }
        })
    }

    /**
     * Implemented here and passed to NoticeNewListAdapter, so a row tap reaches the fragment.
     */
    interface OnListClickListener {
        fun onListClick(item: NewNoticeModel)
    }

}
