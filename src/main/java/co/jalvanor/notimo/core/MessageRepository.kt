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

	fun clearPackage(pkg: String) {
		messageDao.clearPackage(pkg)
	}

	fun deleteByUuids(uuids: List<String>) {
		messageDao.deleteByUuids(uuids)
	}
}
