/*
 * Lists notices fetched from the server. onActivityCreated sets up the RecyclerView layout
 * manager, the toolbar's back navigation and the swipe-refresh listener, then runs the first
 * fetch. Each fetch shows the refresh spinner and hides the no-data label. Each response stops the
 * spinner and attaches a brand-new NotificationNewListAdapter built from mValues. A network
 * failure only stops the spinner and shows an error toast, leaving the current adapter in place.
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

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.R

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Lists notices from getNotificationsNew; pull-to-refresh fetches again, and a tap opens
 * NotificationDetailsNewActivity with the notice id.
 */
class NotificationNewListFragment : Fragment() {

    /**
     * Obtained with the activity as owner, so this is the same NoticeViewModel instance as any
     * other request made against that activity.
     */
    lateinit var viewModel: NoticeViewModel
    /**
     * Holds the last successfully fetched notices. An HTTP error response leaves it unchanged.
     */
    private var mValues: List<NewNoticeModel> = mutableListOf()
    var mAdapter: NotificationNewListAdapter? = null
    private var listener: OnListClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and menu_notification is added to the
        // toolbar.
        setHasOptionsMenu(true)
        arguments?.let {

        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notification_new, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireView() throws until onCreateView has returned a view, so these lookups rely on
        // running after it.
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        val toolbar = activity?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarLayout)
        // The toolbar's navigation icon is routed to the activity's back handling.
        toolbar?.setNavigationOnClickListener(View.OnClickListener {
            activity?.onBackPressed()
        })
        toolbar?.title = "Notice"

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            getNotifications()
        }

        getNotifications()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notification, menu)
    }

    private fun getNotifications() {

        // The label is hidden and the spinner shown before the request is sent. Both onResponse
        // and onFailure turn the spinner off again.
        requireView().findViewById<TextView>(R.id.textViewNoData).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        // The client is built from the host activity. If no activity is attached, retrofit is null
        // and the !! on the next line throws a NullPointerException.
        val retrofit: Retrofit? = if (activity != null) APIClient.getInstance()!!.getClient(activity!!) else null
        val apiService: APIInterface = retrofit!!.create(APIInterface::class.java)
        val call = apiService.getNotificationsNew()
        // enqueue runs the request asynchronously. Retrofit on Android delivers these callbacks on
        // the main thread, so they touch views directly.
        call.enqueue(object : Callback<APIInterface.Model.NotificationNewList> {
            override fun onResponse(call: Call<APIInterface.Model.NotificationNewList>, response: Response<APIInterface.Model.NotificationNewList>) {
                // A response that arrives after the view is gone is dropped.
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

                if (response.isSuccessful) {
                    val list = response.body()
                    // If a successful response has a null body, the !! throws. An empty data list
                    // shows the no-data label, and an empty adapter is still attached below.
                    mValues = list!!.data
                    if(mValues.size == 0)
                    {
                        requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
                    }
                }
                else
                {
                    // On an HTTP error status, mValues keeps its previous value, so the label
                    // appears alongside the last fetched list.
                    requireView().findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
                }
                // A new listener and a new adapter are created on every response, replacing the
                // previous adapter instead of updating it. The listener passes the notice id to
                // the details screen under the key NoticeNewId.
                listener = object : OnListClickListener {
                    override fun onListClick(item: NewNoticeModel) {
                        val intent = Intent(context, NotificationDetailsNewActivity::class.java);
                        intent.putExtra("NoticeNewId", item.id);
                        context?.startActivity(intent);
                    }
                }
                mAdapter = NotificationNewListAdapter(mValues, listener)
                requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = mAdapter
            }

            override fun onFailure(call: Call<APIInterface.Model.NotificationNewList>, t: Throwable) {
                // The view may be gone by the time the call fails, so the UI is touched only
                // while the view is present.
                if (view != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!.isRefreshing = false
                    context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
                    call.cancel()
                }
            }
        })
    }

    /**
     * Implemented in getNotifications to open the details screen for the tapped notice.
     */
    interface OnListClickListener {
        fun onListClick(item: NewNoticeModel)
    }
}
