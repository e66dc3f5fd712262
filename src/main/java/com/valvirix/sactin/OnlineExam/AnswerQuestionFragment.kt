/*
 * Runs a screen where a student writes a text answer to one exam question and may attach one
 * image, taken with the camera, picked from the gallery or drawn on a write pad. The arguments
 * supply the question, the student id and the question's list position, and onActivityCreated
 * wires the views from them. Each image source returns through onActivityResult into
 * setAttachment, which stores a reduced copy and shows it. Submit disables its button and calls
 * uploadAndSave, which first uploads the image through UploadToS3DialogFragment when no URL is
 * stored yet; submitAnswer then posts the text and URL through Retrofit. On success the saved
 * answer and its position are placed in shared fields of QuestionPaperViewStudentFragment before
 * the screen pops back, and the attachment URIs and typed text are carried across recreation in
 * the saved-state bundle.
 */
package com.valvirix.sactin.OnlineExam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.valvirix.sactin.Api.APIClient
import com.valvirix.sactin.Api.APIInterface
import com.valvirix.sactin.Common.PermissionUtil
import com.valvirix.sactin.Common.SMSUtils
import com.valvirix.sactin.Common.SharedPrefManager
import com.valvirix.sactin.Homework.UploadToS3DialogFragment
import com.valvirix.sactin.R
import com.valvirix.sactin.School.PhotoFullPopupWindow
import com.valvirix.sactin.Student.StudentModel

import es.dmoral.toasty.Toasty

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class AnswerQuestionFragment : Fragment() {

    companion object {
        fun newInstance() = AnswerQuestionFragment()
    }
    /**
     * Set only when the arguments contain "question", but the question number label and
     * submitAnswer read it whenever arguments exist, so opening the screen without that key throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mQuestion : QuestionModel
    private var selected_student_id = 0
    /**
     * Stays -1 when no "question_position" argument is passed; on a successful submit it is copied
     * unchanged to QuestionPaperViewStudentFragment.answered_position.
     */
    private var selected_question_pos = -1
    /**
     * Passed to the write pad dialog as its target request code, and kept distinct from the camera
     * (0) and gallery (1) codes so onActivityResult can tell the three sources apart.
     */
    private val WRITE_REQ_CODE = 123
    val CAMERA_REQUEST_CODE = 0
    val GALLERY_REQUEST_CODE = 1
    /**
     * Destination file handed to the camera app before launch; it is saved in the bundle because
     * the camera result can arrive after the fragment has been recreated.
     */
    private var photoTempUri: Uri? = null
    /**
     * Holds the reduced copy made by setAttachment, never the source URI; null means no image, and
     * both submit checks treat null as no attachment.
     */
    private var attachmentUri: Uri? = null
    private var answer = ""
    /**
     * Remote path returned by the last successful upload; empty means nothing has been uploaded,
     * and it is sent to the server as is, so a text-only answer sends an empty string.
     */
    var uploaded_url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this same instance, fields included, across configuration changes instead of
        // building a new fragment.
        retainInstance = true
        setHasOptionsMenu(true)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_answer_question, container, false)
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The image view is set from the restored URI even when it is null, which leaves the
        // preview empty.
        if (savedInstanceState != null) {
            attachmentUri = savedInstanceState.getParcelable("attachmentUri")
            photoTempUri = savedInstanceState.getParcelable("photoTempUri")
            answer = savedInstanceState.getString("answer", "")
            if (attachmentUri != null) {
                val removeButton = requireView().findViewById<ImageView>(R.id.imageViewRemoveImage)
                removeButton?.visibility = View.VISIBLE
            }
            requireView().findViewById<ImageView>(R.id.imageViewImage).setImageURI(attachmentUri)
            val editTextAnswer = requireView().findViewById<EditText>(R.id.editTextAnswer)
            editTextAnswer.setText(answer)
        }

        // All click listeners are set inside this block, so without arguments none of the buttons
        // react.
        if (arguments != null) {

            if (requireArguments().containsKey("question"))
            {
                mQuestion = requireArguments().getSerializable("question") as QuestionModel
            }
            selected_student_id = requireArguments().getInt("selected_student_id",0)
            selected_question_pos = requireArguments().getInt("question_position",-1)

            val textViewQuestionNumber = requireView().findViewById<TextView>(R.id.textViewQuestionNumber)
            textViewQuestionNumber?.text= "Question No. "+mQuestion.question_number.toString()

            val editTextAnswer = requireView().findViewById<EditText>(R.id.editTextAnswer)
            editTextAnswer?.requestFocus()
            editTextAnswer?.performClick()

            // Asks for the soft keyboard after the answer field has taken focus, so the student
            // can type at once.
            val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(requireView().findViewById<EditText>(R.id.editTextAnswer), InputMethodManager.SHOW_IMPLICIT)


            val remove_image = requireView().findViewById<ImageView>(R.id.imageViewRemoveImage)
            // Clears both URIs and the uploaded URL together, so the next submit neither uploads
            // nor sends the removed image's URL.
            remove_image.setOnClickListener {
                val removeImageButton = requireView().findViewById<ImageView>(R.id.imageViewRemoveImage)
                removeImageButton?.visibility = View.GONE

                val imageView = requireView().findViewById<ImageView>(R.id.imageViewImage)
                imageView?.setImageDrawable(null)
                attachmentUri = null
                photoTempUri = null
                uploaded_url = ""
            }
            val imgImage = requireView().findViewById<ImageView>(R.id.imageViewImage)
            // With no attachment a tap opens the source picker; with one it opens the full-screen
            // preview instead.
            imgImage.setOnClickListener {
                if (attachmentUri == null) openPicker()
                else {
                    if (attachmentUri != null) {
                        PhotoFullPopupWindow(activity, R.layout.popup_photo_full, requireView().findViewById<ImageView>(R.id.imageViewImage), "", null, attachmentUri)
                    }
                }
            }

            val imgClose = requireView().findViewById<ImageView>(R.id.imageViewClose)
            imgClose.setOnClickListener {
                activity?.onBackPressed()
            }

            val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
            // The button is disabled before any work to block a double submit; the empty-answer
            // check, the upload error and cancel callbacks and both network callbacks enable it
            // again.
            btnSubmit.setOnClickListener{
                btnSubmit.isEnabled = false
                uploadAndSave()
            }

        }

    }
    private fun openPicker() {
        // Both permissions must already be granted; this method never requests them and only shows
        // an error toast when either is missing.
        if (PermissionUtil.hasPermission(activity, Manifest.permission.CAMERA) && PermissionUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

            context?.let {
                showChooseDialog(it)
            }
        } else {
            context?.let { Toasty.error(it, "Camera and Storage Permission Required", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun showChooseDialog(mContext: Context){
        // The array positions match the when branches below (0 camera, 1 gallery, 2 write pad), so
        // reordering one means reordering the other.
        val options = arrayOf("Camera", "Gallery", "Write Pad") //create a menuList

        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("Add Attachment")
        builder.setItems(options) { dialog, item ->
            when (item) {
                0 -> {
                    camera()
                }
                1 -> {
                    gallery()
                }
                2 -> {
                    openWritePad()
                }
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun gallery() {
        val pickPhoto = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // The picked image's URI comes back in the result Intent's data, which the
        // GALLERY_REQUEST_CODE branch reads.
        startActivityForResult(pickPhoto, GALLERY_REQUEST_CODE)
    }

    private fun camera() {
        // Stored before launch because, with EXTRA_OUTPUT set, the camera writes to this URI and
        // the result handler reads the field rather than the returned Intent.
        photoTempUri = SMSUtils.getUri(context, "Images")
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoTempUri)
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
    }

    /**
     * Swaps the given URI for the reduced copy from SMSUtils and shows that copy, along with the
     * remove button.
     */
    fun setAttachment(context: Context, uri: Uri) {
        attachmentUri = SMSUtils.saveReducedPhotoToFile(context, uri)
        val removeButton = requireView().findViewById<ImageView>(R.id.imageViewRemoveImage)
        removeButton?.visibility = View.VISIBLE

        val imageView = requireView().findViewById<ImageView>(R.id.imageViewImage)
        imageView?.setImageURI(attachmentUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results are dropped here, and each branch below still acts only on RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            when (requestCode) {
                CAMERA_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (photoTempUri != null) {
                            context?.let {
                                setAttachment(it, photoTempUri!!)
                            }
                        }
                    }
                }
                GALLERY_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        val selectedImage: Uri? = data?.data
                        if (selectedImage != null) {
                            context?.let {
                                setAttachment(it, selectedImage)
                            }
                        }
                    }
                }

                // The write pad returns a Bitmap in the "drawing" extra; it is saved to the cache
                // first because setAttachment needs a Uri.
                WRITE_REQ_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        val photoCapture = data?.getParcelableExtra<Bitmap>("drawing")
                        if (photoCapture != null) {
                            context?.let {
                                val uri = SMSUtils.saveBitmapImageToCache(it, photoCapture)
                                setAttachment(it, uri)
                            }
                        } else {
                            throw TypeCastException("null cannot be cast to non-null type android.graphics.Bitmap")
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onActivityCreated; the answer is taken from
        // the live field, so unsaved typing survives too.
        outState.putParcelable("photoTempUri", photoTempUri)
        outState.putParcelable("attachmentUri", attachmentUri)
        val editTextAnswer = requireView().findViewById<EditText>(R.id.editTextAnswer)
        outState.putString("answer", editTextAnswer.text.toString())
    }

    private fun openWritePad() {
        // Removes any dialog still shown under the same tag so only one write pad is open, and
        // adds the transaction to the back stack so Back dismisses it.
        val ft = parentFragmentManager.beginTransaction()
        val prev = parentFragmentManager.findFragmentByTag("dialogwritepad")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        val dialogFragment = DialogWritePad()
        // The request code set here is the one the WRITE_REQ_CODE branch in onActivityResult
        // matches.
        dialogFragment.setTargetFragment(this, WRITE_REQ_CODE)
        dialogFragment.show(ft, "dialogwritepad")
    }

    fun uploadAndSave(){

        val editTextAnswer = requireView().findViewById<EditText>(R.id.editTextAnswer)
        // Trimmed before measuring, so an answer of only spaces, for example "   ", has length 0
        // and counts as empty.
        val answerLength = editTextAnswer.text.trim().toString().length

        if ((answerLength == 0) && (attachmentUri == null))  {
            Toast.makeText(context,"Please Give An Answer !",Toast.LENGTH_SHORT).show()
            val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
            btnSubmit.isEnabled = true
            return
        }

        // Uploads only while no URL is stored, so a retry after a failed submit reuses the earlier
        // upload instead of sending the file again; removing the image clears the URL.
        if (attachmentUri != null && uploaded_url.length <= 0)
        {
            // Each callback leads back to the submit flow: completion stores the remote path and
            // submits, while error and cancel only report and re-enable the button.
            val onDialogClickListener: UploadToS3DialogFragment.OnDialogClickListener = object :
                UploadToS3DialogFragment.OnDialogClickListener {
                override fun onUploadComplete(uploaded_path: String) {
                    uploaded_url = uploaded_path
                    submitAnswer()
                }
                override fun onUploadError() {
                    Toast.makeText(context,"Upload Failed !",Toast.LENGTH_SHORT).show()
                    val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
                    btnSubmit?.isEnabled = true
                }
                override fun onUploadCancelled() {
                    Toast.makeText(context,"Upload Failed",Toast.LENGTH_SHORT).show()
                    val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
                    btnSubmit?.isEnabled = true
                }
            }
            val uploadS3Dialog = UploadToS3DialogFragment(onDialogClickListener)
            // Builds a name from the user's id, the current millisecond time and the attachment's
            // extension, giving a shape like QUES_42_<millis>.jpg for user 42 and a jpg file.
            val database_filename = "QUES_" +context?.let { SharedPrefManager.getInstance(it).user.id } + "_" + System.currentTimeMillis() + "."+context?.let { SMSUtils.getExtensionFromUri(it, attachmentUri!!) }

            // The upload path is grouped first by school id and then under online_exams/questions.
            val upload_path = SMSUtils.school_Id+"/online_exams/questions/"+database_filename
            Log.d("file name",upload_path)
            val arg_bundle = Bundle()
            arg_bundle.putString("file_uri",attachmentUri.toString())
            arg_bundle.putString("upload_path",upload_path)

            uploadS3Dialog.arguments = arg_bundle
            // The dialog gets the source URI and target path through its arguments and reports
            // back through the listener above.
            uploadS3Dialog.show(childFragmentManager, "UploadtoS3")
        }
        else {
            submitAnswer()
        }

    }
    /**
     * Re-checks for an empty answer because it is also reached from the upload callback; the local
     * trimmed answer shadows the field of the same name.
     */
    private fun submitAnswer()
    {
        val editTextAnswer = requireView().findViewById<EditText>(R.id.editTextAnswer)
        val answer = editTextAnswer.text.trim().toString()

        if ((answer.isEmpty()) && (attachmentUri == null))  {
            Toast.makeText(context,"Please Give An Answer !",Toast.LENGTH_SHORT).show()
            val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
            btnSubmit.isEnabled = true
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE

        val client: Retrofit? = context?.let {
            APIClient.getInstance()!!.getClient(it)
        }
        val service = client!!.create(APIInterface::class.java)

        // Sends the student id, the question id, the trimmed text and the uploaded URL, which is
        // empty when there is no image.
        service.submitAnswer(selected_student_id,mQuestion.id,answer,uploaded_url).enqueue(object :
            Callback<APIInterface.Model.CreateAnswerResult> {
            override fun onResponse(call: Call<APIInterface.Model.CreateAnswerResult>, response: Response<APIInterface.Model.CreateAnswerResult>) {
                // A result that arrives after the screen closed is dropped.
                if (view == null) return
                val btnSubmit = requireView().findViewById<Button>(R.id.buttonSubmit)
                btnSubmit?.isEnabled = true
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE
                if (response.isSuccessful) {
                    // A false status means the server declined the answer; it still shows the
                    // server's message and leaves the screen, but without handing back an answer.
                    if(response.body()!!.status) {

                        context?.let {
                            Toasty.success(
                                it,
                                response.body()!!.message,
                                Toast.LENGTH_SHORT,
                                true
                            ).show()
                        }
                        // The previous screen reads these two shared fields to update the answered
                        // question at that position.
                        QuestionPaperViewStudentFragment.answeredQuestion = response.body()!!.data
                        QuestionPaperViewStudentFragment.answered_position = selected_question_pos
                    findNavController().popBackStack()

                    }
                    else {

                        context?.let {
                            Toasty.warning(
                                it,
                                response.body()!!.message,
                                Toast.LENGTH_SHORT,
                                true
                            ).show()
                        }
                        findNavController().popBackStack()
                    }

                }
                else{
                    // Errors keep the screen open with the button already enabled, so the student
                    // can submit again.
                    if (response.code() == 500)
                    {
                        context?.let { Toasty.error(it, "Server Error! Please Try again Later", Toast.LENGTH_SHORT, true).show() }
                    }
                    else{
                        context?.let { Toasty.error(it, "Failed to Submit", Toast.LENGTH_LONG, true).show() }
                    }
                }
            }

            // Uses view?. rather than requireView so a failure after the screen closed does not
            // crash.
            override fun onFailure(call: Call<APIInterface.Model.CreateAnswerResult>, t: Throwable) {
                context?.let {
                    Toasty.error(
                        it,
                        R.string.no_network_message,
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
                val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
                progressBar?.visibility = View.GONE
                val btnSubmit = view?.findViewById<Button>(R.id.buttonSubmit)
                btnSubmit?.isEnabled = true
            }
        })
    }
    /**
     * For content URIs the display name comes from the content resolver; otherwise, or when the
     * query finds no row, the last path segment is used, so /a/b/photo.jpg gives photo.jpg.
     */
    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } finally {
                cursor?.close()
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result.substring(cut + 1)
            }
        }
        return result
    }
    /**
     * Hides the keyboard before stopping, but only while the view still exists.
     */
    override fun onStop() {
        view?.let {
            hideSoftKeyboard()
        }
        super.onStop()
    }

    private fun hideSoftKeyboard() {
        if (view != null) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_answer_question, menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The save action only pops back and submits nothing.
        if (itemId == R.id.action_save) {
           findNavController().popBackStack()
        }

        return super.onOptionsItemSelected(item)
    }
    /**
     * Single-method callback that hands over a chosen StudentModel, or null.
     */
    interface OnListClickListener {
        fun onListClick(item: StudentModel?)
    }
}
