/*
 * Shows a back-camera preview, reads text QR codes from the centre of each frame, and adds their
 * first 8 characters to the shared Helper.device_filter_list; serials typed into a hex field are
 * added the same way. startCamera binds a Preview and an ImageAnalysis, which hands each frame on
 * a single background thread to analyzeImage. analyzeImage turns the YUV frame into a Bitmap with
 * toBitmap, crops it and passes it to ML Kit. lastScanned, justSee and loop are cleared by delayed
 * posts on the main-thread handler and together limit repeated "Already Scanned" notices. The
 * camera buttons depend on camera, which is set only once binding succeeds.
 */
package com.example.ins_blueread_tools.page

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.example.ins_blueread_tools.R
import com.example.ins_blueread_tools.help.Helper
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class qrScan : AppCompatActivity() {
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var camera : Camera
    /**
     * Holds the torch state requested by the last toggle; the torch button flips it and swaps the
     * icon to match.
     */
    private var isTorch = false
    /**
     * True for DELAY ms after a serial is added or rejected, whether by hand or by scan, so the
     * repeat-warning branch in analyzeImage stays silent meanwhile.
     */
    private var justSee = false
    /**
     * True while a repeat-warning toast is cooling down, so that warning shows at most once per
     * DELAY.
     */
    private var loop = false
    /**
     * Full display value of the last processed QR text, compared before truncation; the reset
     * button clears it so the same code can be processed again.
     */
    private var lastScanned = ""
    private val handler = Handler(Looper.getMainLooper())
    private var addedSN = ""
    /**
     * Cooldown in milliseconds, used for both justSee and loop.
     */
    private val DELAY: Long = 3000
    /**
     * Zoom ratio applied when the camera is bound and changed in steps of 2 by the zoom buttons; 2
     * is also the lower bound.
     */
    private var zoom = 2F
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_layout)



        Helper.askPerm()
        val txtSN = findViewById<TextView>(R.id.scanResult)
        // infoScan is filled with the last serial (empty here) and the count from
        // Helper.getNumberDevice().
        txtSN.text = getString(R.string.infoScan, "",Helper.getNumberDevice())
        val editSN = findViewById<EditText>(R.id.addSN)
        // The length passed to the filter, 8, matches the length that scanned values are cut to
        // with take(8).
        editSN.filters = arrayOf<InputFilter>(Helper.Companion.HexadecimalInputFilter(8))



        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Avant le changement de texte
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Pendant le changement de texte
            }

            // Because the add button later calls setText(""), this callback fires again then and
            // sets addedSN back to "".
            override fun afterTextChanged(s: Editable?) {
                // Mémorise le numéro de série saisi
                addedSN = editSN.text.toString()
            }
        }

        // Ajoutez le TextWatcher au champ d'édition
        editSN.addTextChangedListener(textWatcher)

        val btnAdd = findViewById<Button>(R.id.add)
        btnAdd.setOnClickListener(){

            // The duplicate check is an exact string match against the shared list. An empty field
            // adds nothing.
            if (addedSN.isEmpty()) return@setOnClickListener
            if (!Helper.device_filter_list.any { it == addedSN}) {
                Helper.device_filter_list.add(addedSN)
                txtSN.text = getString(R.string.infoScan, addedSN,Helper.getNumberDevice())
                // Setting justSee in both branches also silences the camera's repeat warning for 3
                // seconds after a manual entry.
                justSee = true
                handler.postDelayed({
                    justSee = false
                }, DELAY)
            }
            else{
                Toast.makeText(
                    this,
                   "Already Scanned",
                    Toast.LENGTH_SHORT
                ).show()
                justSee = true
                handler.postDelayed({
                    justSee = false
                }, DELAY)
            }
            // Clears the cached value and the field so the next tap adds nothing until new text is
            // typed.
            addedSN = ""
            editSN.setText("")
        }

        val btnHome = findViewById<Button>(R.id.scanback)
        btnHome.setOnClickListener(){
            finish()
        }

        val btnRAZ = findViewById<Button>(R.id.razScannedDevices)
        btnRAZ.setOnClickListener(){
            Helper.device_filter_list = mutableListOf()
            txtSN.text = getString(R.string.infoScan, "",Helper.getNumberDevice())
            // Clearing lastScanned lets the code still in front of the camera be processed and
            // added again right after the reset.
            lastScanned = ""
        }

        val btnTorch = findViewById<View>(R.id.torch)
        btnTorch.setOnClickListener(){
            // camera is lateinit and is set only after binding succeeds; until then the camera
            // buttons do nothing.
            if (!::camera.isInitialized) return@setOnClickListener
            if (isTorch){
                activateTorch(false)
                btnTorch.setBackgroundResource(R.drawable.ic_torch_off)
                isTorch = false
            }
            else{
                activateTorch(true)
                btnTorch.setBackgroundResource(R.drawable.ic_torch_on)
                isTorch = true
            }
        }

        val btnZoomPlus = findViewById<View>(R.id.zoomPlus)
        btnZoomPlus.setOnClickListener(){
            if (!::camera.isInitialized) return@setOnClickListener
            val info = camera.cameraInfo
            // If zoomState has no value yet, the maximum falls back to 2.0, and with zoom at 2 the
            // button then does nothing. With a maximum of 5 the taps go 2 → 4 → 5 and then stop.
            val maxZoomRatio = info.zoomState.value?.maxZoomRatio ?: 2.0f
            val cameraControl = camera.cameraControl
            // zoom moves in steps of 2 (2, 4, 6, …), the last step stopping at maxZoomRatio.
            if (zoom < maxZoomRatio){
                zoom = minOf(zoom + 2, maxZoomRatio)
                cameraControl.setZoomRatio(zoom)
            }


        }

        val btnZoomMoins = findViewById<View>(R.id.zoomMoins)
        btnZoomMoins.setOnClickListener(){
            if (!::camera.isInitialized) return@setOnClickListener
            val cameraControl = camera.cameraControl
            // Steps down and clamps at 2: from 5 the taps go 5 → 3 → 2.
            if (zoom > 2){
                zoom = maxOf(zoom - 2, 2F)
                cameraControl.setZoomRatio(zoom)

            }


        }

        // Single thread for the analyzer, so frames are analysed one after another; it is shut
        // down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        startCamera()


    }


    /**
     * The provider arrives as a future; the listener runs on the main executor once it is ready,
     * and then binds the preview and analysis to this activity's lifecycle.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(findViewById<PreviewView>(R.id.cameraPreview).surfaceProvider)
            }

            // With KEEP_ONLY_LATEST, frames that arrive while one is still open are dropped, and
            // analyzeImage keeps its frame open until the ML Kit task completes.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also {
                    it.setAnalyzer(cameraExecutor, { imageProxy ->
                        analyzeImage(imageProxy)
                    })
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbinds earlier use cases so that binding again does not fail on a camera that
                // is already in use.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalyzer
                )
                val cameraControl = camera.cameraControl
                // Applies the starting zoom of 2 as soon as the camera exists.
                cameraControl.setZoomRatio(zoom)

                val previewView = findViewById<PreviewView>(R.id.cameraPreview)
                // Mise au point à l'endroit touché
                previewView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        // The factory maps touch coordinates in the preview view to a metering
                        // point on the camera sensor.
                        val factory = previewView.meteringPointFactory

                        val point = factory.createPoint(event.x, event.y)
                        val action = FocusMeteringAction.Builder(point)
                            .setAutoCancelDuration(1, TimeUnit.SECONDS)
                            .build()

                        cameraControl.startFocusAndMetering(action)
                            .addListener({
                                Log.d("Camera", "Focus réussi à : $point")
                            }, ContextCompat.getMainExecutor(this))
                    }
                    // Returning true consumes every touch event on the preview, not only
                    // ACTION_UP.
                    true
                }



            } catch (exc: Exception) {
                // If binding throws, camera stays uninitialized and the torch and zoom buttons
                // stay no-ops.
                Log.e("Camera", "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Callers must check camera.isInitialized first, because reading the lateinit field before
     * binding throws.
     */
    private fun activateTorch(state : Boolean) {

        val cameraControl = camera.cameraControl
        cameraControl.enableTorch(state)
    }
    private fun analyzeImage(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // Example crop: a 640×480 frame gives the rect (160,120)–(480,360), so a 320×240 bitmap
        // from the centre is scanned.
        if (mediaImage != null) {
            val fullImage = mediaImage.toBitmap()
            // Ne garde que le centre de l'image
            val roi = Rect(
                (mediaImage.width * 0.25).toInt(),
                (mediaImage.height * 0.25).toInt(),
                (mediaImage.width * 0.75).toInt(),
                (mediaImage.height * 0.75).toInt()
            )

            val croppedBitmap = Bitmap.createBitmap(fullImage, roi.left, roi.top, roi.width(), roi.height())

            // Passing the frame's rotation lets ML Kit read the crop upright, whatever the device
            // orientation.
            val image = InputImage.fromBitmap(croppedBitmap, imageProxy.imageInfo.rotationDegrees)

            // A new scanner client is made for each frame and closed in the completion listener.
            val scanner = BarcodeScanning.getClient()

            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) {
                        // Only TEXT-type codes are handled; other value types are ignored. A new
                        // value such as "ABCDEF1234XYZ" is stored whole in lastScanned and added
                        // as "ABCDEF12".
                        if (barcode.valueType == Barcode.TYPE_TEXT && barcode.displayValue != null
                            && barcode.displayValue != lastScanned) {
                            lastScanned = barcode.displayValue!!
                            var sn = barcode.displayValue!!.take(8)
                            // Two different codes that share their first 8 characters count as the
                            // same serial here.
                            if (!Helper.device_filter_list.any { it == sn}) {
                                Helper.device_filter_list.add(sn)
                                Log.d("QR Code", barcode.displayValue.toString())
                                Log.d("QR Code", "ADDED")
                                Log.d("QR Code", Helper.device_filter_list.toString())
                                val txtSN = findViewById<TextView>(R.id.scanResult)
                                txtSN.text = getString(R.string.infoScan, sn,Helper.getNumberDevice())
                                justSee = true
                                handler.postDelayed({
                                    justSee = false
                                }, DELAY)
                            }
                            else{
                                Toast.makeText(
                                    this,
                                    "Already Scanned",
                                    Toast.LENGTH_SHORT
                                ).show()
                                justSee = true
                                handler.postDelayed({
                                    justSee = false
                                }, DELAY)
                            }
                        }
                        else if (!loop && (barcode.valueType == Barcode.TYPE_TEXT) && barcode.displayValue != null
                            && !justSee) {
                            // Même code relu : avertit au plus une fois par délai
                            loop = true
                            Toast.makeText(
                                this,
                                "Already Scanned",
                                Toast.LENGTH_SHORT
                            ).show()
                            Log.d("Debug", "${barcode.displayValue.toString()} ${barcode.valueType.toString()}")
                            handler.postDelayed({
                                loop = false
                            }, DELAY)
                        }

                    }
                }
                .addOnFailureListener { e ->
                    Log.e("QR Code", "Erreur lors du scan", e)
                }
                .addOnCompleteListener {
                    // Runs after success or failure, so the frame is always released and CameraX
                    // can deliver the next one.
                    imageProxy.close()
                    scanner.close()
                }
        } else {

            // With no underlying image the proxy is closed at once so analysis does not stall.
            imageProxy.close()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analysis thread once the activity is destroyed.
        cameraExecutor.shutdown()
    }

    /**
     * Copies the Y, V and U plane buffers, in that order, into one array read as NV21. It then
     * encodes the whole frame as JPEG at quality 100 and decodes that back into a Bitmap.
     */
    fun Image.toBitmap(): Bitmap {

        val yBuffer: ByteBuffer = planes[0].buffer
        val uBuffer: ByteBuffer = planes[1].buffer
        val vBuffer: ByteBuffer = planes[2].buffer

        val ySize: Int = yBuffer.remaining()
        val uSize: Int = uBuffer.remaining()
        val vSize: Int = vBuffer.remaining()

        // The array length is the sum of the bytes remaining in the three plane buffers.
        val nv21 = ByteArray(ySize + uSize + vSize)

        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, width, height), 100, out)
        val imageBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

}
