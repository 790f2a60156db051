package tech.tellarel.livetv

import tech.tellarel.livetv.data.BootstrapConfig

// Fetches the bootstrap configuration from the API.
suspend fun TellarelViewModel.fetchBootstrapConfig(): BootstrapConfig = api.bootstrap()
