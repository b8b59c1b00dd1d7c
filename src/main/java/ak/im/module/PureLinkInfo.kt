package ak.im.module

import ak.im.net.BaseResult

/**
 * Answer of app/parse_content_url (the server's parse of a link's page).
 */
class PureLinkInfo : BaseResult()
