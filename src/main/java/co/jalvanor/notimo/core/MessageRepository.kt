package co.jalvanor.notimo.core

class MessageRepository (val messageDao: MessageDao) {

	/**
	 * Changes every notification of the package at once.
	 */
	fun setRead(pkg: String, read:Boolean) {
		if (read) {
			messageDao.markReadByPackage(pkg)
		} else {
			messageDao.markUnreadByPackage(pkg)
		}

	}

	/**
	 * The DAO method names differ from their SQL: markUnreadByPackage archives the package,
	 * clearPackage unarchives it, deleteAll marks every row read, and the "Uuid" deletes match
	 * titles.
	 */
	fun setArchive(pkg: String, archive: Boolean) {
		if (archive) {
			messageDao.markUnreadByPackage(pkg)
		} else {
			messageDao.clearPackage(pkg)
		}
	}

	fun archiveAllMessages() {
		messageDao.deleteAll()
	}

	fun updateAllMessagesOfAppToRead(pkg: String) {
		messageDao.markReadByPackage(pkg)
	}

	fun clearPackage(pkg: String) {
		messageDao.deleteByPackage(pkg)
	}

	fun deleteByPackageAndUuid(pkg: String, title: String) {
		messageDao.deleteByPackageAndUuid(pkg, title)
	}

	fun deleteByPackageAndUuids(pkg: String, titles: List<String>) {
		messageDao.deleteByPackageAndUuids(pkg, titles)
	}

	fun deleteByUuids(uuids: List<String>) {
		messageDao.deleteByUuids(uuids)
	}
}
