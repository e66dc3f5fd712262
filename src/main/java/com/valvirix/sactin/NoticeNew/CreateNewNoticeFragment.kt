/*
 * On start, the screen loads the classes into NewSelectListAdapter, and that adapter's check
 * changes enable or disable Send. Each file picked through the system chooser is uploaded by
 * UploadToS3DialogFragment, and its stored URL then joins the attachments. Send checks the title,
 * builds a NewNoticeModel into the activity's NoticeViewModel and posts it. Success pops back;
 * failure enables Send again. Retrofit delivers results on the main thread, and the callbacks
 * check for the view or context because the screen may already be gone.
 */
package com.valvirix.sactin.NoticeNew

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.VoiceMessage.ListItemModel
import com.valvirix.sactin.VoiceMessage.SelectUserFragment
import es.dmoral.toasty.Toasty
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Posts a new notice to the classes that are checked, with the files added as attachments.
 */
class CreateNewNoticeFragment : Fragment(), SelectUserFragment.OnListClickListener {

    /**
     * Scoped to the activity, so other screens in the same activity see the same newNotice.
     */
    lateinit var viewModel: NoticeViewModel
    /**
     * Null until the class list arrives.
     */
    var mAdapter: NewSelectListAdapter? = null
    /**
     * URLs of uploaded files in upload order. This list is passed to the attachment adapter, and
     * each addition is followed by notifyItemInserted at its index.
     */
    private val attachments = ArrayList<String>()
    private val PICK_FILE_REQUEST_CODE = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_new_notice, container, false)
    }

    /**
     * Runs after the view exists, which is why requireView can be used throughout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(NoticeViewModel::class.java)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTarget).layoutManager = LinearLayoutManager(context)
        val recyclerViewAttachment = requireView().findViewById<RecyclerView>(R.id.recyclerViewAttachment)
        recyclerViewAttachment.layoutManager = LinearLayoutManager(context)
        recyclerViewAttachment.adapter = NoticeNewAttachmentAdapter(attachments, null)

        requireView().findViewById<Button>(R.id.buttonAddAttachment).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_FILE_REQUEST_CODE)
        }
        requireView().findViewById<Button>(R.id.buttonSend).setOnClickListener {
            sendNotice()
        }
        // The classes are fetched again each time the activity is created.
        getClassList()
    }

    private fun getClassList() {
        // The client and the interface are rebuilt for every request.
        val apiInterface = APIClient.getInstance()!!.getClient(requireContext())!!.create(APIInterface::class.java)
        apiInterface.getClassList().enqueue(object : Callback<APIInterface.Model.ClassList> {
            override fun onResponse(call: Call<APIInterface.Model.ClassList>, response: Response<APIInterface.Model.ClassList>) {
                if (response.isSuccessful) {
                    // The adapter receives this fragment as its listener and reports check changes
                    // back through onCheckChanged.
                    mAdapter = NewSelectListAdapter(response.body()!!.data, this@CreateNewNoticeFragment)
                    view?.findViewById<RecyclerView>(R.id.recyclerViewTarget)?.adapter = mAdapter
                } else {
                    context?.let { Toasty.error(it, "Failed to load the classes", Toast.LENGTH_SHORT).show() }
                }
            }

            override fun onFailure(call: Call<APIInterface.Model.ClassList>, t: Throwable) {
                context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
            }
        })
    }

    /**
     * Tapping a row does nothing here; only check changes affect the screen.
     */
    override fun onListClick(item: ListItemModel) {
    }

    override fun onCheckChanged() {
        // Send is enabled while at least one class is checked.
        requireView().findViewById<Button>(R.id.buttonSend).isEnabled = mAdapter!!.checkIfAnySelected()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick carries no data and is ignored, as are other request codes.
        if (requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && uri != null) {
            uploadAttachment(uri)
        }
    }

    private fun uploadAttachment(uri: Uri) {
        // These callbacks arrive on the main thread, posted there by finishUpload.
        val uploadS3Dialog = UploadToS3DialogFragment(object : UploadToS3DialogFragment.OnDialogClickListener {
            override fun onUploadComplete(uploaded_path: String) {
                // uploaded_path is the full URL of the stored file.
                attachments.add(uploaded_path)
                // The new URL is the last entry, at index size - 1.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewAttachment).adapter?.notifyItemInserted(attachments.size - 1)
            }

            override fun onUploadError() {
                context?.let { Toasty.error(it, "Upload Failed !", Toast.LENGTH_SHORT).show() }
            }

            // A cancelled upload adds nothing.
            override fun onUploadCancelled() {
            }
        })
        val arg_bundle = Bundle()
        arg_bundle.putString("file_uri", uri.toString())
        // The path is the school id, then "notices", then a random UUID and the picked file's
        // extension, so two files with the same name never collide.
        arg_bundle.putString("upload_path", SMSUtils.school_Id + "/notices/" + UUID.randomUUID() + "." + SMSUtils.getExtensionFromUri(requireContext(), uri))
        uploadS3Dialog.arguments = arg_bundle
        // Shown through childFragmentManager, so the dialog belongs to this fragment.
        uploadS3Dialog.show(childFragmentManager, "UploadtoS3")
    }

    private fun sendNotice() {
        // The title is trimmed, so a title of only spaces is rejected.
        val title = requireView().findViewById<EditText>(R.id.editTextTitle).text.trim().toString()
        if (title.isEmpty()) {
            context?.let { Toasty.warning(it, "Please enter a title", Toast.LENGTH_SHORT, true).show() }
            return
        }
        // The description is kept exactly as typed.
        val description = requireView().findViewById<EditText>(R.id.editTextDescription).text.toString()
        val gson = Gson()
        // The arguments are positional: 0; the title; the description as a delta, where "Hi"
        // becomes {"ops":[{"insert":"Hi\n"}]}; today's date as dd/MM/yyyy; two nulls; the
        // attachment URLs as a JSON array, or null when there are none; "class"; the checked
        // classes as JSON; and "1".
        viewModel.newNotice = NewNoticeModel(
            0,
            title,
            // The description is stored as a Quill delta, which quill_view.html shows.
            gson.toJson(mapOf("ops" to listOf(mapOf("insert" to description + "\n")))),
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()),
            null,
            null,
            if (attachments.isEmpty()) null else gson.toJson(attachments),
            "class",
            gson.toJson(mAdapter!!.getSelectedList()),
            "1"
        )
        val buttonSend = requireView().findViewById<Button>(R.id.buttonSend)
        // Disabled while the post is in flight, so a second tap cannot send the notice twice.
        buttonSend.isEnabled = false

        val apiInterface = APIClient.getInstance()!!.getClient(requireContext())!!.create(APIInterface::class.java)
        apiInterface.createNotice(viewModel.newNotice).enqueue(object : Callback<APIInterface.Model.GetNewNoticeDetails> {
            override fun onResponse(call: Call<APIInterface.Model.GetNewNoticeDetails>, response: Response<APIInterface.Model.GetNewNoticeDetails>) {
                // If the view is gone, the result is dropped before it can touch navigation or the
                // button.
                if (view == null) return
                if (response.isSuccessful) {
                    context?.let { Toasty.success(it, "Notice sent", Toast.LENGTH_SHORT, true).show() }
                    findNavController().popBackStack()
                } else {
                    context?.let { Toasty.error(it, "Failed to send the notice", Toast.LENGTH_SHORT, true).show() }
                    // Enabled again so the user can retry.
                    buttonSend.isEnabled = true
                }
            }

            override fun onFailure(call: Call<APIInterface.Model.GetNewNoticeDetails>, t: Throwable) {
                context?.let { Toasty.error(it, R.string.no_network_message, Toast.LENGTH_SHORT, true).show() }
                buttonSend.isEnabled = true
            }
        })
    }
}
