/*
 * PDFConverter.createPDF: JPEG images -> one PDF with libharu.
 * One page per image, in the order given, each page the size of the upright image.
 */
#include <jni.h>
#include <stdio.h>
#include <hpdf.h>

/*
 * How each orientation code of FCUploaderUtility turns the stored image upright:
 * the matrix [a b c d e f] of HPDF_Page_Concat, e and f given as multiples of the
 * image's width W and height H.
 */
static const struct {
	HPDF_REAL a, b, c, d, eW, eH, fW, fH;
} TURNS[] = {
	{  1,  0,  0,  1, 0, 0, 0, 0 },	/* 0 UP */
	{ -1,  0,  0, -1, 1, 0, 0, 1 },	/* 1 DOWN: 180 */
	{  0,  1, -1,  0, 0, 1, 0, 0 },	/* 2 LEFT: EXIF rotate 270 */
	{  0, -1,  1,  0, 0, 0, 1, 0 },	/* 3 RIGHT: EXIF rotate 90 */
	{ -1,  0,  0,  1, 1, 0, 0, 0 },	/* 4 UP_MIRRORED: EXIF flip horizontal */
	{  1,  0,  0, -1, 0, 0, 0, 1 },	/* 5 DOWN_MIRRORED: EXIF flip vertical */
	{  0,  1,  1,  0, 0, 0, 0, 0 },	/* 6 LEFT_MIRRORED: EXIF transverse */
	{  0, -1, -1,  0, 0, 1, 1, 0 },	/* 7 RIGHT_MIRRORED: EXIF transpose */
};

static void onError(HPDF_STATUS errorNo, HPDF_STATUS detailNo, void *failed)
{
	fprintf(stderr, "libharu error 0x%04X (%u)\n", (unsigned int)errorNo, (unsigned int)detailNo);
	*(int *)failed = 1;
}

static void addPage(HPDF_Doc pdf, HPDF_Image image, int code)
{
	HPDF_REAL w = (HPDF_REAL)HPDF_Image_GetWidth(image);
	HPDF_REAL h = (HPDF_REAL)HPDF_Image_GetHeight(image);
	if (code < 0 || code > 7) {
		code = 0;	/* IMAGE_ORIENTATION_NONE and unknown codes: as stored */
	}
	HPDF_Page page = HPDF_AddPage(pdf);
	/* a quarter turn swaps the page's width and height */
	HPDF_Page_SetWidth(page, TURNS[code].a == 0 ? h : w);
	HPDF_Page_SetHeight(page, TURNS[code].a == 0 ? w : h);
	HPDF_Page_Concat(page, TURNS[code].a, TURNS[code].b, TURNS[code].c, TURNS[code].d,
			TURNS[code].eW * w + TURNS[code].eH * h, TURNS[code].fW * w + TURNS[code].fH * h);
	HPDF_Page_DrawImage(page, image, 0, 0, w, h);
}

JNIEXPORT void JNICALL Java_jp_co_velralio_tinyboard_fcuploader_PDFConverter_createPDF(JNIEnv *env, jclass cls, jobjectArray jpegBytes, jintArray rotateAngle, jstring outPdfPath)
{
	int failed = 0;
	HPDF_Doc pdf = HPDF_New(onError, &failed);
	if (pdf == NULL) {
		return;
	}
	jsize count = (*env)->GetArrayLength(env, jpegBytes);
	jint *codes = (*env)->GetIntArrayElements(env, rotateAngle, NULL);
	for (jsize i = 0; i < count && !failed; i++) {
		jbyteArray jpeg = (jbyteArray)(*env)->GetObjectArrayElement(env, jpegBytes, i);
		jbyte *bytes = (*env)->GetByteArrayElements(env, jpeg, NULL);
		HPDF_Image image = HPDF_LoadJpegImageFromMem(pdf, (const HPDF_BYTE *)bytes, (HPDF_UINT)(*env)->GetArrayLength(env, jpeg));
		(*env)->ReleaseByteArrayElements(env, jpeg, bytes, JNI_ABORT);
		(*env)->DeleteLocalRef(env, jpeg);
		if (!failed) {
			addPage(pdf, image, codes[i]);
		}
	}
	(*env)->ReleaseIntArrayElements(env, rotateAngle, codes, JNI_ABORT);
	if (!failed) {
		const char *path = (*env)->GetStringUTFChars(env, outPdfPath, NULL);
		if (HPDF_SaveToFile(pdf, path) != HPDF_OK || failed) {
			remove(path);
		}
		(*env)->ReleaseStringUTFChars(env, outPdfPath, path);
	}
	HPDF_Free(pdf);
}
